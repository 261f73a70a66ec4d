/*
 * Persists sync receipts as one JSON list, plus a two-slot wiki comparison selection, in the
 * key-value store. allReceipts decodes the whole list; recordReceipt and count build on it, so
 * every write rewrites the full list. addCompareCandidate fills the left slot first, then the
 * right, then slides the window so the newest id lands on the right.
 */
package com.example.androidemptyproject.util

import com.example.androidemptyproject.data.MockExpertSyncRepository
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object ExpertSyncStore {
    private const val KEY_RECEIPTS = "expert_sync_receipts_v1"
    private const val KEY_COMPARE_LEFT = "wiki_compare_left_id"
    private const val KEY_COMPARE_RIGHT = "wiki_compare_right_id"
    /**
     * recordReceipt keeps only this many newest receipts.
     */
    private const val MAX_RECEIPTS = 20
    private val gson = Gson()

    fun allReceipts(): List<MockExpertSyncRepository.SyncReceipt> {
        val raw = MMKVStore.getString(KEY_RECEIPTS, "")
        if (raw.isBlank()) return emptyList()
        // A failed parse yields an empty list instead of throwing, so the next recordReceipt
        // overwrites the unreadable data.
        return runCatching {
            val type = object : TypeToken<List<MockExpertSyncRepository.SyncReceipt>>() {}.type
            gson.fromJson<List<MockExpertSyncRepository.SyncReceipt>>(raw, type) ?: emptyList()
        }.getOrDefault(emptyList())
    }

    fun recordReceipt(receipt: MockExpertSyncRepository.SyncReceipt) {
        // The new receipt goes first and any stored one with the same receiptNo is dropped, so
        // re-recording moves it to the front; with 20 stored, a new one keeps itself plus the 19
        // most recent.
        val merged = (listOf(receipt) + allReceipts().filter { it.receiptNo != receipt.receiptNo })
            .take(MAX_RECEIPTS)
        MMKVStore.putString(KEY_RECEIPTS, gson.toJson(merged))
    }

    fun count(): Int = allReceipts().size

    fun addCompareCandidate(wikiId: String): Pair<String, String?> {
        val left = MMKVStore.getString(KEY_COMPARE_LEFT, "").takeIf { it.isNotBlank() }
        val right = MMKVStore.getString(KEY_COMPARE_RIGHT, "").takeIf { it.isNotBlank() }
        // Example: empty slots with A gives (A, null), then B gives (A, B), then C gives (B, C);
        // re-adding an id already in either slot changes nothing.
        return when {
            left == null -> {
                MMKVStore.putString(KEY_COMPARE_LEFT, wikiId)
                wikiId to right
            }
            left == wikiId || right == wikiId -> left to right
            right == null -> {
                MMKVStore.putString(KEY_COMPARE_RIGHT, wikiId)
                left to wikiId
            }
            else -> {
                MMKVStore.putString(KEY_COMPARE_LEFT, right)
                MMKVStore.putString(KEY_COMPARE_RIGHT, wikiId)
                right to wikiId
            }
        }
    }

    fun getCompareSelection(): Pair<String?, String?> {
        val left = MMKVStore.getString(KEY_COMPARE_LEFT, "").takeIf { it.isNotBlank() }
        val right = MMKVStore.getString(KEY_COMPARE_RIGHT, "").takeIf { it.isNotBlank() }
        return left to right
    }

    fun saveCompareSelection(leftId: String, rightId: String) {
        MMKVStore.putString(KEY_COMPARE_LEFT, leftId)
        MMKVStore.putString(KEY_COMPARE_RIGHT, rightId)
    }
}
