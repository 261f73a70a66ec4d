/*
 * Checks the launcher's five tab labels and the onboarding flow. MainActivity opens
 * OnboardingActivity on first start, and onboarding records completion whether it ends by skip, by
 * the next button or by back. Once completed, a new MainActivity starts nothing.
 */
package com.example.androidemptyproject

import android.widget.TextView
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.ui.onboarding.OnboardingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import com.example.androidemptyproject.util.MMKVStore
import com.example.androidemptyproject.util.OnboardingPrefs
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun launcherShowsTheFiveTabsAndOnboardingOnlyOnFirstStart() {
        val main = launch(MainActivity::class.java)
        val labels = listOf(R.id.tab_home, R.id.tab_category, R.id.tab_discover, R.id.tab_hub, R.id.tab_mine)
            .map { main.findViewById<TextView>(it).text.toString() }
        assertEquals(listOf("首页", "宝典", "植物", "收藏", "我的"), labels)
        val onboarding = next(main, OnboardingActivity::class.java)
        onboarding.findViewById<TextView>(R.id.btn_skip).click()
        val again = launch(MainActivity::class.java)
        // After skip, a new MainActivity does not start onboarding again.
        assertNull(org.robolectric.Shadows.shadowOf(again).nextStartedActivity)
    }

    @Test
    fun onboardingCompletesThroughNextAndThroughBack() {
        val pages = launch(OnboardingActivity::class.java)
        // Three next clicks pass the last page, which finishes the screen and records completion.
        repeat(3) { pages.findViewById<TextView>(R.id.btn_next).click() }
        assertTrue(pages.isFinishing && OnboardingPrefs.isCompleted())
        // Resetting the stored flag lets the back press complete onboarding again.
        MMKVStore.putBoolean("onboarding_completed", false)
        val back = launch(OnboardingActivity::class.java)
        back.onBackPressedDispatcher.onBackPressed()
        assertTrue(back.isFinishing && OnboardingPrefs.isCompleted())
    }
}
