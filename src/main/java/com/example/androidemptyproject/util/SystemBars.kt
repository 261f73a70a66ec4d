/*
 * Edge-to-edge drawing and the padding that keeps headers clear of the system bars.
 */
package com.example.androidemptyproject.util

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.example.androidemptyproject.R

object SystemBars {
    fun enableEdgeToEdge(activity: Activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    }

    /**
     * Adds the system bars' insets to view's own padding: the status bar on top, the navigation
     * bar at the bottom, and the side insets when horizontalInclude is set.
     */
    fun applySystemBarInsets(
        view: View,
        topInset: Boolean = true,
        bottomInset: Boolean = false,
        horizontalInclude: Boolean = true,
    ) {
        val left = view.paddingLeft
        val top = view.paddingTop
        val right = view.paddingRight
        val bottom = view.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                left + if (horizontalInclude) bars.left else 0,
                top + if (topInset) bars.top else 0,
                right + if (horizontalInclude) bars.right else 0,
                bottom + if (bottomInset) bars.bottom else 0,
            )
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }

    /** A tab whose layout has a hero header (tab_hero_root) gets the status-bar inset on it. */
    fun applyImmersiveTabHeroIfPresent(root: View) {
        root.findViewById<View>(R.id.tab_hero_root)?.let {
            applySystemBarInsets(it, topInset = true, bottomInset = false, horizontalInclude = false)
        }
    }
}
