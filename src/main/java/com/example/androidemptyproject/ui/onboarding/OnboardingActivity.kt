/*
 * Runs a three-page intro in a ViewPager2 with a row of indicator dots and a Next button that
 * becomes a start button on the last page. Every exit goes through complete, whether the user
 * skips, finishes the last page or uses the system back action. complete records completion in
 * OnboardingPrefs and finishes with RESULT_OK, so a caller cannot tell skipping from finishing.
 * The dots are rebuilt from scratch on each page change rather than updated in place.
 */
package com.example.androidemptyproject.ui.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.example.androidemptyproject.R
import com.example.androidemptyproject.util.OnboardingPrefs
import com.example.androidemptyproject.util.SystemBars
import kotlin.math.roundToInt

class OnboardingActivity : AppCompatActivity() {

    companion object {
        fun createIntent(ctx: Context): Intent = Intent(ctx, OnboardingActivity::class.java)
    }

    /**
     * The order of pages here sets the order of the dots and the last index that switches the
     * button label.
     */
    private val pages = listOf(
        OnboardingPage(
            R.drawable.img_onboard_diary,
            R.string.onboarding_title_diary,
            R.string.onboarding_sub_diary
        ),
        OnboardingPage(
            R.drawable.img_onboard_guide,
            R.string.onboarding_title_guide,
            R.string.onboarding_sub_guide
        ),
        OnboardingPage(
            R.drawable.img_onboard_garden,
            R.string.onboarding_title_plants,
            R.string.onboarding_sub_plants
        )
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_onboarding)

        val pager = findViewById<ViewPager2>(R.id.pager)
        val dotsRow = findViewById<LinearLayout>(R.id.dots_row)
        val btnNext = findViewById<TextView>(R.id.btn_next)
        val btnSkip = findViewById<TextView>(R.id.btn_skip)

        (btnSkip.parent as? View)?.let { header ->
            SystemBars.applySystemBarInsets(header, topInset = true, bottomInset = false, horizontalInclude = true)
        }

        btnSkip.setOnClickListener { complete() }

        pager.adapter = OnboardingPagerAdapter(pages)
        // Draws the dots for the starting page before any page-change callback has run.
        buildDots(dotsRow, pager.currentItem)

        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                buildDots(dotsRow, position)
                btnNext.text = if (position == pages.lastIndex) {
                    getString(R.string.onboarding_start)
                } else {
                    getString(R.string.onboarding_next)
                }
            }
        })

        btnNext.setOnClickListener {
            // With three pages, from page 1 next is 2, so the pager moves. From page 2 next is 3,
            // which is not below 3, so the intro completes.
            val next = pager.currentItem + 1
            if (next < pages.size) {
                pager.currentItem = next
            } else {
                complete()
            }
        }

        // Back never returns to an earlier page; it ends onboarding and marks it complete.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                complete()
            }
        })
    }

    private fun buildDots(row: LinearLayout, selected: Int) {
        // Old dots are removed first, so the row always holds exactly pages.size dots. Only the
        // selected index uses the selected drawable.
        row.removeAllViews()
        val dp8 = dp(8)
        val dp4 = dp(4)
        for (i in pages.indices) {
            val dot = View(this).apply {
                layoutParams = LinearLayout.LayoutParams(dp8, dp8).apply {
                    marginEnd = dp4
                }
                background = ContextCompat.getDrawable(
                    this@OnboardingActivity,
                    if (i == selected) R.drawable.bg_chip_selected else R.drawable.bg_chip_outline
                )
            }
            row.addView(dot)
        }
    }

    private fun complete() {
        OnboardingPrefs.markCompleted()
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Converts dp to whole pixels, rounding to the nearest value. At density 2.625, dp(8) gives
     * 21, and dp(4) gives 10.5, which rounds up to 11.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).roundToInt()
}
