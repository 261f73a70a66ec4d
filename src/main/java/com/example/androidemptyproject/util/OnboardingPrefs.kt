/*
 * Whether the first-start onboarding has been completed (by next, skip or back).
 */
package com.example.androidemptyproject.util

object OnboardingPrefs {
    private const val KEY_COMPLETED = "onboarding_completed"

    fun isCompleted(): Boolean = MMKVStore.getBoolean(KEY_COMPLETED, false)

    fun markCompleted() {
        MMKVStore.putBoolean(KEY_COMPLETED, true)
    }
}
