/*
 * Simulates syncing records to an expert service: each sync call optionally suspends for delayMs,
 * reads the clock once, and returns a SyncReceipt whose receipt number and syncedAt both come from
 * that one timestamp. The clock and the sequence source are injected, so tests can pin receipt
 * numbers exactly.
 */
package com.example.androidemptyproject.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.delay

class MockExpertSyncRepository(
    private val delayMs: Long = 160L,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
    private val sequenceProvider: () -> Int = { Random.nextInt(1000, 10000) },

    ) {
    data class SyncReceipt(
        val receiptNo: String,
        val category: String,
        val summary: String,
        val syncedAt: Long
    )

    suspend fun syncDiagnosisCase(
        plantName: String,
        topDiagnosis: String,
        riskCode: String
    ): SyncReceipt {
        /**
         * Only a positive delay suspends, so a delayMs of zero returns at once.
         */
        if (delayMs > 0L) delay(delayMs)
        val now = nowProvider()
        /**
         * Any riskCode other than the exact lowercase "high" or "medium", including unknown
         * values, gets the low-risk label.
         */
        val risk = when (riskCode) {
            "high" -> "高风险"
            "medium" -> "中风险"
            else -> "低风险"
        }
        return SyncReceipt(
            receiptNo = generateReceiptNo(now),
            category = "病症自诊",
            summary = "${plantName.ifBlank { "未命名植株" }} · $topDiagnosis ($risk)",
            syncedAt = now
        )
    }

    suspend fun syncFertilizerRecord(
        plantName: String,
        noteSummary: String
    ): SyncReceipt {
        if (delayMs > 0L) delay(delayMs)
        val now = nowProvider()
        return SyncReceipt(
            receiptNo = generateReceiptNo(now),
            category = "水肥配比",
            summary = "${plantName.ifBlank { "盆栽" }} · $noteSummary",
            syncedAt = now
        )
    }

    fun generateReceiptNo(timestampMillis: Long = nowProvider()): String {
        // Locale.US keeps the date digits ASCII, and the day follows the device's default time
        // zone.
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(timestampMillis))
        // The clamp keeps the suffix four digits whatever the provider returns: 42 becomes 1000
        // and 12345 becomes 9999.
        val suffix = sequenceProvider().coerceIn(1000, 9999)
        return "SYN-$day-$suffix"
    }
}
