/*
 * One garden diary entry. plantStatus holds a DiaryPlantStatus key such as "need_water", and tags
 * are joined with "、".
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "diaries")
data class DiaryEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val title: String,
    val content: String,
    val imageUri: String? = null,
    val plantStatus: String? = null,
    val tags: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
)
