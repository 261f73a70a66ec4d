/*
 * Shows every synced receipt as a plain text card in one vertical list, or shows an empty-state
 * view when there are none. The receipt list is read once from ExpertSyncStore in onCreate, so the
 * screen shows the store only as it was when the screen was created. Each receipt becomes one
 * TextView appended to the container inside the scroll view.
 */
package com.example.androidemptyproject.ui.mine

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.example.androidemptyproject.R
import com.example.androidemptyproject.util.ExpertSyncStore
import com.example.androidemptyproject.util.SystemBars
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MessagesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_messages)

        SystemBars.applySystemBarInsets(findViewById(R.id.header_bar), topInset = true, bottomInset = false, horizontalInclude = true)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        // This is read only once, so receipts synced while this screen stays open do not appear
        // until the activity is recreated.
        val receipts = ExpertSyncStore.allReceipts()
        val empty = findViewById<View>(R.id.empty_messages)
        val scroll = findViewById<View>(R.id.scroll_messages)
        val container = findViewById<LinearLayout>(R.id.container_messages)

        // Exactly one of the empty view and the scroll view is visible, depending on whether any
        // receipt exists.
        if (receipts.isEmpty()) {
            empty.visibility = View.VISIBLE
            scroll.visibility = View.GONE
        } else {
            empty.visibility = View.GONE
            scroll.visibility = View.VISIBLE
            // One formatter is shared by every card. syncedAt is treated as epoch milliseconds and
            // formatted in the device's default time zone.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
            receipts.forEach { r ->
                val tv = TextView(this).apply {
                    text = "${r.receiptNo} · ${r.category}\n${r.summary}\n同步时间：${sdf.format(Date(r.syncedAt))}"
                    textSize = 13f
                    setTextColor(ContextCompat.getColor(this@MessagesActivity, R.color.ink))
                    setBackgroundResource(R.drawable.bg_card_rounded)
                    setPadding(32, 24, 32, 24)
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { bottomMargin = 20 }
                }
                container.addView(tv)
            }
        }
    }
}
