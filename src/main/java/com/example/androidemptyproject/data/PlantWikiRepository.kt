/*
 * Serves plant wiki entries from one list that is loaded on first use and then shared by all, byId
 * and search. search checks each entry against independent filters joined with AND. A null or
 * blank filter, or a false flag, lets every entry through that check.
 */
package com.example.androidemptyproject.data

import android.content.Context

class PlantWikiRepository(context: Context) {
    /**
     * The lazy lambda holds the context until the first access, then reuses the loaded list.
     */
    private val entries: List<PlantWikiEntry> by lazy { loadEntries(context) }

    fun all(): List<PlantWikiEntry> = entries

    /**
     * With duplicate ids the earliest entry wins, and an unknown id gives null.
     */
    fun byId(id: String): PlantWikiEntry? = entries.firstOrNull { it.id == id }

    fun search(
        query: String,
        typeFilter: String? = null,
        difficultyFilter: String? = null,
        coldHardyOnly: Boolean = false,
        lightFilter: String? = null,
        petSafeOnly: Boolean = false,
    ): List<PlantWikiEntry> {
        val q = query.trim()
        return entries.filter { entry ->
            val typeOk = typeFilter.isNullOrBlank() || entry.type == typeFilter
            val difficultyOk = difficultyFilter.isNullOrBlank() || entry.difficulty == difficultyFilter
            val coldHardyOk = !coldHardyOnly || isColdHardy(entry)
            // Only "sun" and "shade" narrow the results, by substring match on entry.light. Null
            // or any other value keeps every entry.
            val lightOk = when (lightFilter) {
                "sun" -> entry.light.contains("全日照")
                "shade" -> entry.light.contains("散射") || entry.light.contains("半阴") || entry.light.contains("耐阴")
                else -> true
            }
            val petOk = !petSafeOnly || !entry.petToxic
            // The trimmed query is a case-insensitive substring match over name, alias and intro,
            // and a blank query matches everything.
            val queryOk = q.isEmpty() ||
                entry.name.contains(q, ignoreCase = true) ||
                entry.alias.contains(q, ignoreCase = true) ||
                entry.intro.contains(q, ignoreCase = true)
            typeOk && difficultyOk && coldHardyOk && lightOk && petOk && queryOk
        }
    }

    companion object {
        /**
         * Reads the minimum temperature from the range text. A leading minus counts as hardy.
         * Otherwise the digits before the first "-" are the minimum, so "10-25℃" gives 10, which
         * is hardy, while "15-30" gives 15, which is not. Text with no leading digits gives false.
         */
        fun isColdHardy(entry: PlantWikiEntry): Boolean {
            val temp = entry.temp.trim()
            if (temp.startsWith("-")) return true
            val digits = temp.substringBefore("-").filter { it.isDigit() || it == '-' }
            val minTemp = digits.toIntOrNull() ?: return false
            return minTemp <= 12
        }
    }
}
