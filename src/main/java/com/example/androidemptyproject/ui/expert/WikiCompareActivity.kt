/*
 * Shows two plant wiki entries side by side with a compatibility report and mixed-planting advice.
 * onCreate loads every entry from PlantWikiRepository, chooses the left and right plants from
 * intent extras, then the cached pair in ExpertSyncStore, then list order, and draws them. Tapping
 * either plant card opens a picker that swaps that side, saves the pair back to ExpertSyncStore
 * and redraws. renderCompare gets all its rows and advice text from WikiCompareAdvisor.compare.
 */
package com.example.androidemptyproject.ui.expert

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.PlantWikiEntry
import com.example.androidemptyproject.data.PlantWikiRepository
import com.example.androidemptyproject.domain.WikiCompareAdvisor
import com.example.androidemptyproject.util.ExpertSyncStore
import com.example.androidemptyproject.util.SystemBars

/**
 * 植保 Wiki 多植株对比（两株并排，输出适配度与混种建议）。
 */
class WikiCompareActivity : AppCompatActivity() {

    private lateinit var wikiRepo: PlantWikiRepository
    private var allEntries: List<PlantWikiEntry> = emptyList()
    /**
     * Both entries are set in onCreate before any render or click can run; the early finish path
     * returns before they are set, so nothing reads them there.
     */
    private lateinit var leftEntry: PlantWikiEntry
    private lateinit var rightEntry: PlantWikiEntry

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_wiki_compare)

        SystemBars.applySystemBarInsets(findViewById(R.id.header_bar), topInset = true, bottomInset = true)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        wikiRepo = PlantWikiRepository(this)
        allEntries = wikiRepo.all()
        // The page needs two entries to compare, so it closes here, and the return keeps the unset
        // lateinit fields from being read.
        if (allEntries.size < 2) {
            finish()
            return
        }

        val cachedPair = ExpertSyncStore.getCompareSelection()
        // Each side is chosen on its own: an intent extra wins, otherwise the cached id for that
        // side is used, so one side can come from the intent and the other from the cache.
        val leftId = intent.getStringExtra(EXTRA_LEFT_ID) ?: cachedPair.first
        val rightId = intent.getStringExtra(EXTRA_RIGHT_ID) ?: cachedPair.second
        leftEntry = leftId?.let { wikiRepo.byId(it) } ?: allEntries[0]
        // If byId returns null, the right side falls back to the first entry whose id differs from
        // the left one, and only if every id matches does it take allEntries[1].
        rightEntry = rightId?.let { wikiRepo.byId(it) }
            ?: allEntries.firstOrNull { it.id != leftEntry.id } ?: allEntries[1]

        findViewById<View>(R.id.card_left_plant).setOnClickListener { pickPlant(isLeft = true) }
        findViewById<View>(R.id.card_right_plant).setOnClickListener { pickPlant(isLeft = false) }

        renderCompare()
    }

    /** 弹出植株选择对话框 */
    private fun pickPlant(isLeft: Boolean) {
        // Labels are built in the same order as allEntries, so the dialog's which index maps
        // straight back to the chosen entry.
        val names = allEntries.map { "${it.name}（${it.type} · ${it.light}）" }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(if (isLeft) "选择对比植株 A" else "选择对比植株 B")
            .setItems(names) { _, which ->
                val selected = allEntries[which]
                if (isLeft) leftEntry = selected else rightEntry = selected
                // Both ids are saved after every pick, so a later launch without extras reopens
                // the same pair.
                ExpertSyncStore.saveCompareSelection(leftEntry.id, rightEntry.id)
                renderCompare()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /** 渲染对比结果 */
    private fun renderCompare() {
        findViewById<TextView>(R.id.tv_left_name).text = leftEntry.name
        findViewById<TextView>(R.id.tv_left_sub).text = "${leftEntry.type} · ${leftEntry.difficulty}"
        findViewById<TextView>(R.id.tv_right_name).text = rightEntry.name
        findViewById<TextView>(R.id.tv_right_sub).text = "${rightEntry.type} · ${rightEntry.difficulty}"

        val report = WikiCompareAdvisor.compare(leftEntry, rightEntry)
        findViewById<TextView>(R.id.tv_co_title).text = report.coCultivationTitle
        findViewById<TextView>(R.id.tv_co_advice).text = report.coCultivationAdvice

        val container = findViewById<LinearLayout>(R.id.container_compare_rows)
        // Clearing first keeps a redraw after a pick from adding a second set of rows below the
        // old ones.
        container.removeAllViews()
        val inflater = LayoutInflater.from(this)
        for (row in report.rows) {
            val rowView = inflater.inflate(R.layout.item_compare_row, container, false)
            // Each row is tinted by whether the advisor marked that dimension as the same or
            // compatible on both sides.
            rowView.setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    if (row.sameOrCompatible) R.color.compare_match_bg else R.color.compare_diff_bg,
                ),
            )
            rowView.findViewById<TextView>(R.id.tv_dim_label).text = row.dimension
            rowView.findViewById<TextView>(R.id.tv_left_val).text = row.leftValue
            rowView.findViewById<TextView>(R.id.tv_right_val).text = row.rightValue
            container.addView(rowView)
        }
    }

    companion object {
        private const val EXTRA_LEFT_ID = "extra_left_id"
        private const val EXTRA_RIGHT_ID = "extra_right_id"

        /** 启动对比页 */
        fun start(
            context: Context,
            leftId: String? = null,
            rightId: String? = null,
        ) {
            val intent = Intent(context, WikiCompareActivity::class.java)
            // Null or blank ids are left out, so getStringExtra returns null for them and onCreate
            // uses the cached selection instead.
            if (!leftId.isNullOrBlank()) intent.putExtra(EXTRA_LEFT_ID, leftId)
            if (!rightId.isNullOrBlank()) intent.putExtra(EXTRA_RIGHT_ID, rightId)
            context.startActivity(intent)
        }
    }
}
