/*
 * Plant tags to pick from when adding a plant: the fixed presets plus the user's own tags, which
 * are kept in MMKVStore one per line.
 */
package com.example.androidemptyproject.util

object PlantTagPrefs {
    private const val KEY_CUSTOM_TAGS = "plant_custom_tags"

    private val presets = listOf("开花", "观叶", "多肉", "喜阳", "耐阴", "新手", "阳台", "室内")

    fun getCustomTags(): List<String> =
        MMKVStore.getString(KEY_CUSTOM_TAGS, "").split("\n").filter { it.isNotBlank() }

    /** Presets first, then custom tags that are not presets. */
    fun allSelectableTags(): List<String> = presets + getCustomTags().filter { it !in presets }

    /** A blank tag or one already saved is ignored. */
    fun addCustomTag(tag: String) {
        val clean = tag.trim()
        val current = getCustomTags()
        if (clean.isEmpty() || clean in current) return
        MMKVStore.putString(KEY_CUSTOM_TAGS, (current + clean).joinToString("\n"))
    }

    fun removeCustomTag(tag: String) {
        MMKVStore.putString(KEY_CUSTOM_TAGS, (getCustomTags() - tag).joinToString("\n"))
    }
}
