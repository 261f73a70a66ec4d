/*
 * The 我的 tab: entries to settings and messages, and the daily check-in card with its streak and
 * the last seven days.
 */
package com.example.androidemptyproject.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.example.androidemptyproject.R
import com.example.androidemptyproject.ui.mine.MessagesActivity
import com.example.androidemptyproject.ui.mine.MineSettingsActivity
import com.example.androidemptyproject.util.FeaturePrefs
import com.example.androidemptyproject.util.SystemBars

class MineFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_mine, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        SystemBars.applyImmersiveTabHeroIfPresent(view)
        view.findViewById<View>(R.id.btn_settings).setOnClickListener {
            startActivity(Intent(requireContext(), MineSettingsActivity::class.java))
        }
        view.findViewById<View>(R.id.row_messages).setOnClickListener {
            startActivity(Intent(requireContext(), MessagesActivity::class.java))
        }
        view.findViewById<TextView>(R.id.btn_checkin).setOnClickListener {
            // A second tap on the same day keeps the streak and only says so.
            val already = FeaturePrefs.isCheckedInToday()
            val streak = FeaturePrefs.performCheckIn()
            Toast.makeText(
                requireContext(),
                if (already) getString(R.string.mine_checkin_today_done) else getString(R.string.mine_checkin_success, streak),
                Toast.LENGTH_SHORT,
            ).show()
            bindCheckIn(view)
        }
        bindCheckIn(view)
    }

    private fun bindCheckIn(root: View) {
        val done = FeaturePrefs.isCheckedInToday()
        root.findViewById<TextView>(R.id.tv_checkin_streak).text =
            getString(R.string.mine_checkin_streak, FeaturePrefs.getCheckInStreak())
        root.findViewById<TextView>(R.id.btn_checkin).apply {
            text = getString(if (done) R.string.mine_checkin_today_done else R.string.mine_checkin_btn)
            isEnabled = !done
        }
        val row = root.findViewById<LinearLayout>(R.id.checkin_days_row)
        row.removeAllViews()
        FeaturePrefs.recentCheckInStatus().forEach { day ->
            row.addView(TextView(requireContext()).apply {
                text = "${day.weekday}\n${day.dateLabel}\n${if (day.checked) "✓" else "·"}"
                gravity = Gravity.CENTER
                textSize = 12f
                setTextColor(ContextCompat.getColor(requireContext(), if (day.checked) R.color.leaf else R.color.ink_muted))
                if (day.isToday) setBackgroundResource(R.drawable.bg_chip_selected)
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
        }
    }
}
