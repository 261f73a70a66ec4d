/*
 * Holds one plant's status, care and growing details. Status, soil pH and cold hardiness are plain
 * strings whose expected values are the companion constants. Tags are kept as one comma-separated
 * string that tagList turns into a list. Default timestamps are read from the clock each time an
 * instance is built.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "plants")
data class PlantEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val status: String = STATUS_HEALTHY,     // healthy / dormant / sick
    val coverUri: String? = null,
    val note: String? = null,
    val tags: String = "",                   // comma-separated
    val pinned: Boolean = false,
    val addedAt: Long = System.currentTimeMillis(),
    val createdAt: Long = System.currentTimeMillis(),
    val lastCareAt: Long = 0L,
    val wantToGrow: Boolean = false,
    val waterIntervalDays: Int = 3,
    val soilPh: String = PH_NEUTRAL,         // acid / neutral / alkaline
    val coldHardiness: String = HARDINESS_MILD, // hardy / mild / tender
    val petSafe: Boolean = true,
) {
    /**
     * Splits on commas, trims each piece and drops blanks, so " fern, ,moss " gives [fern, moss]
     * and an empty tags string gives an empty list.
     */
    fun tagList(): List<String> = tags.split(",")
        .map { it.trim() }
        .filter { it.isNotEmpty() }

    companion object {
        const val STATUS_HEALTHY = "healthy"
        const val STATUS_DORMANT = "dormant"
        const val STATUS_SICK = "sick"

        const val PH_ACID = "acid"
        const val PH_NEUTRAL = "neutral"
        const val PH_ALKALINE = "alkaline"

        const val HARDINESS_HARDY = "hardy"
        const val HARDINESS_MILD = "mild"
        const val HARDINESS_TENDER = "tender"
    }
}
