/*
 * One day of the check-in strip: its day key, "M/d" label, weekday name, whether it was checked
 * in, and whether it is today.
 */
package com.example.androidemptyproject.util

data class CheckInDayUi(
    val key: String,
    val dateLabel: String,
    val weekday: String,
    val checked: Boolean,
    val isToday: Boolean,
)
