/*
 * One plant of the local encyclopedia. The entries ship in assets/plant_wiki.json in a fixed
 * order, which BaodianOfflineFallback relies on for its ids. Light texts use the keywords that the
 * search filters and WikiCompareAdvisor look for (全日照, 半日照, 散射, 半阴, 耐阴), and temperatures
 * are written "min - max℃" so that both isColdHardy and the advisor read the range.
 */
package com.example.androidemptyproject.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

data class PlantWikiEntry(
    val id: String,
    val name: String,
    val alias: String,
    val type: String,
    val difficulty: String,
    val light: String,
    val lightTip: String,
    val temp: String,
    val bloomSeason: String,
    val water: String,
    val fertilize: String,
    val soil: String,
    val petToxic: Boolean,
    val intro: String,
    val prune: String,
    val propagate: String,
    val pests: String,
    val cycle: String,
    val place: String,
    val scene: String,
)

private const val WIKI_ASSET = "plant_wiki.json"

/**
 * Reads every entry from the bundled asset, in file order.
 */
internal fun loadEntries(context: Context): List<PlantWikiEntry> =
    context.assets.open(WIKI_ASSET).bufferedReader().use { reader ->
        val type = object : TypeToken<List<PlantWikiEntry>>() {}.type
        Gson().fromJson<List<PlantWikiEntry>>(reader, type)
    }
