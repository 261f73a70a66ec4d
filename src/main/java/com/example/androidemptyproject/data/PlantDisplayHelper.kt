/*
 * Labels and colours for a plant's status and for care log types.
 */
package com.example.androidemptyproject.data

import android.content.Context
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.PlantEntity

/**
 * Each status string maps to one label and one dot colour, and the two `when` blocks pair them the
 * same way, so the label and the dot always agree.
 */
object PlantDisplayHelper {
    fun statusLabel(context: Context, status: String): String = context.getString(
        when (status) {
            // Only the dormant and sick constants are matched. Any other string, including an
            // unknown or misspelled status, falls through to the healthy label.
            PlantEntity.STATUS_DORMANT -> R.string.status_dormant
            PlantEntity.STATUS_SICK -> R.string.status_sick
            else -> R.string.status_healthy
        },
    )

    /**
     * Uses the same fallback as statusLabel, so an unknown status gets the healthy colour.
     */
    fun statusDotColorRes(status: String): Int = when (status) {
        PlantEntity.STATUS_DORMANT -> R.color.badge_warning_text
        PlantEntity.STATUS_SICK -> R.color.badge_danger_text
        else -> R.color.badge_healthy_text
    }

    /**
     * The types "status", "" and any unknown value all fall to the care_status label.
     */
    fun careTypeLabel(context: Context, type: String): CharSequence = context.getString(
        when (type) {
            "water" -> R.string.care_water
            "fertilize" -> R.string.care_fertilize
            "prune" -> R.string.care_prune
            "repot" -> R.string.care_repot
            else -> R.string.care_status
        },
    )

    /** For example "已记录：浇水". */
    fun careSuccessMessage(context: Context, type: String): CharSequence =
        context.getString(R.string.care_record_success, careTypeLabel(context, type))
}
