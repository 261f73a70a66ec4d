/*
 * One care action on a plant (water, fertilize, prune, repot or status), newest read first by
 * createdAt. The table has no foreign key: LocalDataRepository removes a plant's logs itself.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "care_logs")
data class CareLogEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val plantId: Long,
    val type: String,                        // water / fertilize / prune / repot / status
    val note: String? = null,
    val imageUri: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
)

/**
 * One row of CareLogDao.observeLogCounts: a plant id and how many logs it has.
 */
data class PlantLogCount(
    val plantId: Long,
    val total: Int,
)
