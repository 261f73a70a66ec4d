/*
 * Keeps daily check-in state and per-month dismissal flags in the key-value store, keyed by
 * strings built from the device's current calendar time. Days are keyed as year-dayOfYear and
 * months as year-month, so checks are plain string equality. performCheckIn updates the last day,
 * the streak and a capped history together. recentCheckInStatus reads that history back to label
 * recent days.
 */
package com.example.androidemptyproject.util

import java.util.Calendar

object FeaturePrefs {
    // --- 签到（本地持久化） ---
    private const val KEY_CHECKIN_STREAK = "checkin_streak"
    private const val KEY_LAST_CHECKIN_DAY = "last_checkin_day"
    private const val KEY_CHECKIN_HISTORY = "checkin_history"
    /**
     * Joins history entries; day keys hold only digits and a dash, so they never contain it.
     */
    private const val HISTORY_SEP = "\u0001"
    private const val MAX_HISTORY = 60

    private const val KEY_BANNER_DISMISS = "diary_banner_dismiss_month"
    private const val KEY_SOLAR_CARD_DISMISS = "baodian_solar_card_dismiss_month"

    fun getCheckInStreak(): Int = MMKVStore.getInt(KEY_CHECKIN_STREAK, 0)

    fun isCheckedInToday(): Boolean = MMKVStore.getString(KEY_LAST_CHECKIN_DAY, "") == dayKey()

    /** @return 连续签到天数（昨天已签到则 +1，否则重置为 1） */
    fun performCheckIn(): Int {
        val today = dayKey()
        val last = MMKVStore.getString(KEY_LAST_CHECKIN_DAY, "")
        // If the last check-in was yesterday with streak 4, the result is 5. A longer gap restarts
        // at 1. A second call on the same day returns the stored streak.
        val streak = when {
            last == today -> getCheckInStreak()
            last == yesterdayKey() -> getCheckInStreak() + 1
            else -> 1
        }
        // Writes happen only on a day's first check-in, so repeat calls never bump the streak or
        // duplicate history.
        if (last != today) {
            MMKVStore.putString(KEY_LAST_CHECKIN_DAY, today)
            MMKVStore.putInt(KEY_CHECKIN_STREAK, streak)
            appendHistory(today)
        }
        return streak
    }

    /** 最近 [days] 天签到状态（含今天） */
    fun recentCheckInStatus(days: Int = 7): List<CheckInDayUi> {
        val checked = getHistorySet()
        val cal = Calendar.getInstance()
        val weekNames = listOf("日", "一", "二", "三", "四", "五", "六")
        val list = mutableListOf<CheckInDayUi>()
        val today = dayKey()
        // Runs from oldest to today; with days = 7 the last element is today.
        for (i in days - 1 downTo 0) {
            val c = (cal.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -i) }
            val key = dayKeyFor(c)
            val m = c.get(Calendar.MONTH) + 1
            val d = c.get(Calendar.DAY_OF_MONTH)
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes weekNames.
            val wd = weekNames[c.get(Calendar.DAY_OF_WEEK) - 1]
            val ok = key in checked || (key == today && isCheckedInToday())
            list.add(CheckInDayUi(key, "$m/$d", wd, ok, key == today))
        }
        return list
    }

    fun isDiaryBannerDismissed(): Boolean = MMKVStore.getString(KEY_BANNER_DISMISS, "") == monthKey()

    /**
     * Storing the month key makes the banner reappear once the month changes.
     */
    fun dismissDiaryBanner() {
        MMKVStore.putString(KEY_BANNER_DISMISS, monthKey())
    }

    fun isSolarCardDismissed(): Boolean =
        MMKVStore.getString(KEY_SOLAR_CARD_DISMISS, "") == monthKey()

    fun dismissSolarCard() {
        MMKVStore.putString(KEY_SOLAR_CARD_DISMISS, monthKey())
    }

    private fun getHistorySet(): Set<String> {
        val raw = MMKVStore.getString(KEY_CHECKIN_HISTORY, "")
        if (raw.isEmpty()) return emptySet()
        return raw.split(HISTORY_SEP).filter { it.isNotEmpty() }.toSet()
    }

    private fun appendHistory(day: String) {
        // Sorts year then day numerically, since string order would put day 10 before day 9.
        // Taking the first 60 then keeps the newest days.
        val set = getHistorySet() + day
        // 按年、年内天数的数值倒序，保留最近的记录
        val list = set.sortedWith(
            compareByDescending<String> { it.substringBefore('-').toIntOrNull() ?: 0 }
                .thenByDescending { it.substringAfter('-').toIntOrNull() ?: 0 }
        ).take(MAX_HISTORY)
        MMKVStore.putString(KEY_CHECKIN_HISTORY, list.joinToString(HISTORY_SEP))
    }

    private fun dayKey(): String = dayKeyFor(Calendar.getInstance())

    /**
     * Day numbers are not zero-padded. This is harmless because keys are only compared for
     * equality or parsed as numbers.
     */
    private fun dayKeyFor(c: Calendar): String =
        "${c.get(Calendar.YEAR)}-${c.get(Calendar.DAY_OF_YEAR)}"

    private fun yesterdayKey(): String {
        // Calendar arithmetic rolls January 1 back to the previous year's last day.
        val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        return dayKeyFor(c)
    }

    private fun monthKey(): String {
        val c = Calendar.getInstance()
        // Calendar.MONTH is zero-based, hence the +1.
        return "${c.get(Calendar.YEAR)}-${c.get(Calendar.MONTH) + 1}"
    }
}
