/*
 * The plant states a diary can record: the stored key and its label string.
 */
package com.example.androidemptyproject.data

import android.content.Context
import com.example.androidemptyproject.R

object DiaryPlantStatus {
    val options: List<Pair<String, Int>> = listOf(
        "healthy" to R.string.diary_status_healthy,
        "new_leaf" to R.string.diary_status_new_leaf,
        "bloom" to R.string.diary_status_bloom,
        "need_water" to R.string.diary_status_need_water,
        "dry_soil" to R.string.diary_status_dry_soil,
        "fading" to R.string.diary_status_fading,
        "wither" to R.string.diary_status_wither,
        "pest" to R.string.diary_status_pest,
        "prune" to R.string.diary_status_prune,
        "repot" to R.string.diary_status_repot,
    )

    /** The label of a stored key, or null for no key or an unknown one. */
    fun label(context: Context, value: String?): String? =
        options.firstOrNull { it.first == value }?.let { context.getString(it.second) }
}

/**
 * The tags offered when writing a diary, as label strings.
 */
object DiaryWriteTags {
    val presets: List<Int> = listOf(
        R.string.diary_tag_daily,
        R.string.diary_tag_water,
        R.string.diary_tag_fertilize,
        R.string.diary_tag_repot,
        R.string.diary_tag_bloom,
        R.string.diary_tag_pest,
        R.string.diary_tag_season,
        R.string.diary_tag_mood,
    )
}
