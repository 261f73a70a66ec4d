/*
 * The launcher: hosts the five tabs (Home, 宝典, 植物, 收藏, 我的) in one container and switches
 * between them from the bottom bar, keeping each tab's fragment once created. On a first start it
 * opens the onboarding. Other screens hand a 宝典 module or a 收藏 segment over through the two
 * pending values, each taken once by the tab it is meant for.
 */
package com.example.androidemptyproject.ui.main

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.example.androidemptyproject.R
import com.example.androidemptyproject.ui.onboarding.OnboardingActivity
import com.example.androidemptyproject.util.OnboardingPrefs
import com.example.androidemptyproject.util.SystemBars

class MainActivity : AppCompatActivity() {

    /** Tab button ids in bar order; the index is the tab's number. */
    private val tabIds = listOf(R.id.tab_home, R.id.tab_category, R.id.tab_discover, R.id.tab_hub, R.id.tab_mine)

    private var currentTab = -1
    private var pendingBaodianModule: String? = null
    private var pendingBookmarkSegment: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_main)
        SystemBars.applySystemBarInsets(findViewById(R.id.bottom_nav_bar), topInset = false, bottomInset = true)
        tabIds.forEachIndexed { index, id ->
            findViewById<View>(id).setOnClickListener { selectTab(index) }
        }
        selectTab(savedInstanceState?.getInt(STATE_TAB) ?: 0)
        if (savedInstanceState == null && !OnboardingPrefs.isCompleted()) {
            startActivity(OnboardingActivity.createIntent(this))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_TAB, currentTab)
    }

    /** Switches to the 宝典 tab and selects the module there. */
    fun openBaodianModule(code: String) {
        pendingBaodianModule = code
        selectTab(TAB_BAODIAN)
        (tabFragment(TAB_BAODIAN) as? CategoryFragment)?.takeIf { it.view != null }?.applyPendingModule()
    }

    /** Switches to the 收藏 tab on the given segment (0 wiki, 1 articles, 2 cases). */
    fun openBookmarkSegment(segment: Int) {
        pendingBookmarkSegment = segment
        selectTab(TAB_BOOKMARKS)
        (tabFragment(TAB_BOOKMARKS) as? BookmarkFragment)?.applyPendingSegment()
    }

    fun consumePendingBaodianModule(): String? = pendingBaodianModule.also { pendingBaodianModule = null }

    fun consumePendingBookmarkSegment(): Int? = pendingBookmarkSegment.also { pendingBookmarkSegment = null }

    private fun tabFragment(index: Int): Fragment? = supportFragmentManager.findFragmentByTag(TAG_PREFIX + index)

    private fun selectTab(index: Int) {
        if (index != currentTab) {
            val fm = supportFragmentManager
            val tx = fm.beginTransaction()
            fm.fragments.forEach { if (it.tag?.startsWith(TAG_PREFIX) == true) tx.hide(it) }
            val existing = tabFragment(index)
            if (existing != null) tx.show(existing) else tx.add(R.id.fragment_container, newTab(index), TAG_PREFIX + index)
            tx.commitNow()
            currentTab = index
        }
        tabIds.forEachIndexed { i, id ->
            val selected = i == index
            findViewById<TextView>(id).apply {
                setBackgroundResource(if (selected) R.drawable.bg_tab_item_selected else 0)
                setTextColor(ContextCompat.getColor(this@MainActivity, if (selected) R.color.leaf else R.color.ink_muted))
            }
        }
    }

    /** Tab numbers follow tabIds: 0 Home, 1 宝典, 2 植物, 3 收藏, 4 我的. */
    private fun newTab(index: Int): Fragment = when (index) {
        TAB_BAODIAN -> CategoryFragment()
        TAB_PLANTS -> DiscoverFragment()
        TAB_BOOKMARKS -> BookmarkFragment()
        TAB_MINE -> MineFragment()
        else -> HomeFragment()
    }

    private companion object {
        const val TAG_PREFIX = "tab_"
        const val STATE_TAB = "current_tab"
        const val TAB_BAODIAN = 1
        const val TAB_PLANTS = 2
        const val TAB_BOOKMARKS = 3
        const val TAB_MINE = 4
    }
}
