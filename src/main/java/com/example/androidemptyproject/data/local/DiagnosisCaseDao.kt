/*
 * Reads and writes diagnosis cases, newest first by creation time. Flow queries re-emit whenever
 * the table changes, while suspend queries return one snapshot.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface DiagnosisCaseDao {
    @Query("SELECT * FROM diagnosis_cases ORDER BY created_at DESC")
    fun observeAll(): Flow<List<DiagnosisCaseEntity>>

    @Query("SELECT * FROM diagnosis_cases WHERE plant_id = :plantId ORDER BY created_at DESC")
    fun observeForPlant(plantId: Long): Flow<List<DiagnosisCaseEntity>>

    @Query("SELECT * FROM diagnosis_cases ORDER BY created_at DESC")
    suspend fun allCases(): List<DiagnosisCaseEntity>

    /**
     * Returns null when the plant has no cases.
     */
    @Query("SELECT * FROM diagnosis_cases WHERE plant_id = :plantId ORDER BY created_at DESC LIMIT 1")
    suspend fun latestForPlant(plantId: Long): DiagnosisCaseEntity?

    @Query("SELECT * FROM diagnosis_cases WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): DiagnosisCaseEntity?

    @Query("SELECT COUNT(*) FROM diagnosis_cases WHERE resolved = 0")
    fun observeOpenCount(): Flow<Int>

    /**
     * On an id clash the old row is replaced rather than merged, and the call returns the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: DiagnosisCaseEntity): Long

    /**
     * Matches rows by primary key and does nothing if that id is absent.
     */
    @Update
    suspend fun update(item: DiagnosisCaseEntity)

    @Query("DELETE FROM diagnosis_cases WHERE id = :id")
    suspend fun delete(id: Long)

    /**
     * Cases whose plant was already deleted have a null plant_id, so this does not match them.
     */
    @Query("DELETE FROM diagnosis_cases WHERE plant_id = :plantId")
    suspend fun deleteForPlant(plantId: Long)
}
