/*
 * Reads and writes plants. Flow queries re-emit whenever the table changes, while suspend queries
 * return one snapshot.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Plants are keyed by id, and lists come back ordered by their createdAt value.
 */
@Dao
interface PlantDao {
    @Query("SELECT * FROM plants ORDER BY createdAt DESC")
    fun observePlants(): Flow<List<PlantEntity>>

    @Query("SELECT COUNT(*) FROM plants")
    fun observePlantCount(): Flow<Int>

    /**
     * These three counts compare status with exact literals. A plant whose status is any other
     * string is left out of all three but still counted by observePlantCount.
     */
    @Query("SELECT COUNT(*) FROM plants WHERE status = 'healthy'")
    fun observeHealthyCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM plants WHERE status = 'dormant'")
    fun observeDormantCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM plants WHERE status = 'sick'")
    fun observeSickCount(): Flow<Int>

    /**
     * The insert returns the new row id.
     */
    @Insert
    suspend fun insert(plant: PlantEntity): Long

    /**
     * The row is matched by primary key. A plant whose id is not in the table changes nothing.
     */
    @Update
    suspend fun update(plant: PlantEntity)

    /**
     * Returns null when no plant has the id.
     */
    @Query("SELECT * FROM plants WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): PlantEntity?

    @Query("DELETE FROM plants WHERE id = :id")
    suspend fun delete(id: Long)

    /**
     * Same query and order as observePlants.
     */
    @Query("SELECT * FROM plants ORDER BY createdAt DESC")
    suspend fun allPlants(): List<PlantEntity>
}
