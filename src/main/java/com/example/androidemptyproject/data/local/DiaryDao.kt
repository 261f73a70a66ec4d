/*
 * Reads and writes diaries, newest first by creation time.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Diaries are keyed by id and ordered by their createdAt value.
 */
@Dao
interface DiaryDao {
    @Query("SELECT * FROM diaries ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<DiaryEntity>>

    @Query("SELECT COUNT(*) FROM diaries")
    fun observeCount(): Flow<Int>

    /**
     * The insert returns the new row id.
     */
    @Insert
    suspend fun insert(diary: DiaryEntity): Long

    /**
     * Returns null when no diary has the id.
     */
    @Query("SELECT * FROM diaries WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): DiaryEntity?

    @Query("DELETE FROM diaries WHERE id = :id")
    suspend fun delete(id: Long)
}
