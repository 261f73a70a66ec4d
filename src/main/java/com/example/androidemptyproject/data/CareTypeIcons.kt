/*
 * One emoji for each care parent type key of CareParentTypeLabels.
 */
package com.example.androidemptyproject.data

object CareTypeIcons {
    fun emoji(key: String): CharSequence = when (key) {
        "foliage" -> "🌿"
        "woody" -> "🌹"
        "perennial" -> "🌼"
        "annual" -> "🌸"
        "orchid" -> "🪻"
        "succulent" -> "🌵"
        "vegetable" -> "🍅"
        else -> "🪴"
    }
}
