/*
 * Reads and writes care logs, newest first by creation time. Flow queries re-emit whenever the
 * table changes, while suspend queries return one snapshot.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CareLogDao {
    @Query("SELECT COUNT(*) FROM care_logs WHERE createdAt >= :since")
    fun observeMonthCareCount(since: Long): Flow<Int>

    @Query("SELECT * FROM care_logs WHERE plantId = :plantId ORDER BY createdAt DESC")
    fun logsForPlant(plantId: Long): Flow<List<CareLogEntity>>

    @Query("SELECT COUNT(*) FROM care_logs WHERE plantId = :plantId")
    fun observeLogCount(plantId: Long): Flow<Int>

    @Query("SELECT plantId, COUNT(*) AS total FROM care_logs GROUP BY plantId")
    fun observeLogCounts(): Flow<List<PlantLogCount>>

    @Query("DELETE FROM care_logs WHERE plantId = :plantId")
    suspend fun deleteForPlant(plantId: Long)

    @Insert
    suspend fun insert(log: CareLogEntity): Long

    @Query("DELETE FROM care_logs WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT * FROM care_logs WHERE plantId = :plantId ORDER BY createdAt DESC LIMIT 1")
    suspend fun latestForPlant(plantId: Long): CareLogEntity?

    /**
     * fromMillis is inclusive and toMillis exclusive.
     */
    @Query("SELECT * FROM care_logs WHERE createdAt >= :fromMillis AND createdAt < :toMillis ORDER BY createdAt DESC")
    suspend fun logsBetween(fromMillis: Long, toMillis: Long): List<CareLogEntity>
}
