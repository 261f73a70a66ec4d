/*
 * One month of a sowing calendar for a module and region, in sections: sowing, planting,
 * cuttings, repotting and the month's highlight.
 */
package com.example.androidemptyproject.ui.baodian

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.FlowerBaodianRepository
import com.example.androidemptyproject.net.api.FlowerCalendarRowDto
import com.example.androidemptyproject.net.base.NetworkResult
import com.example.androidemptyproject.util.SystemBars
import kotlinx.coroutines.launch

/**
 * Reads module, region and month from the intent, fetches that calendar and shows the matching
 * month's row as labelled sections.
 */
class CalendarMonthActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_calendar_month)
        SystemBars.applySystemBarInsets(findViewById(R.id.header_bar))
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        // A missing module or region falls back to the repository's defaults, and a missing month
        // to 1.
        val moduleCode = intent.getStringExtra(EXTRA_MODULE) ?: FlowerBaodianRepository.MODULE_FLOWER_CAL
        val region = intent.getStringExtra(EXTRA_REGION) ?: FlowerBaodianRepository.DEFAULT_REGION
        val month = intent.getIntExtra(EXTRA_MONTH, 1)
        findViewById<TextView>(R.id.tv_title).text = getString(R.string.calendar_month_title, region, month)
        val progress = findViewById<ProgressBar>(R.id.progress)
        lifecycleScope.launch {
            progress.visibility = View.VISIBLE
            // A fresh repository is built for this one call, because the screen makes no other
            // request.
            val r = FlowerBaodianRepository(this@CalendarMonthActivity).calendar(moduleCode, month, region)
            progress.visibility = View.GONE
            // The answer is a list, so the row for the requested month is picked. A Failure, an
            // empty list or no row for that month all pass null.
            bind((r as? NetworkResult.Success)?.data?.firstOrNull { it.month == month })
        }
    }

    private fun bind(row: FlowerCalendarRowDto?) {
        val container = findViewById<LinearLayout>(R.id.sections_container)
        // Cleared first, so a second bind does not stack sections.
        container.removeAllViews()
        // With no row, a single section shows the empty-month text as its heading, with an empty
        // body.
        val sections = if (row == null) {
            listOf(getString(R.string.baodian_empty_month) to "")
        } else {
            listOf(
                R.string.cal_section_sow to row.sowing,
                R.string.cal_section_plant to row.planting,
                R.string.cal_section_cut to row.cutting,
                R.string.cal_section_move to row.repotting,
                R.string.cal_section_harvest to row.highlight,
            ).map { (label, value) -> getString(label) to (value?.takeIf { it.isNotBlank() } ?: "—") }
        }
        // Each label and value pair inflates one section view, in the fixed order listed above.
        sections.forEach { (label, value) ->
            val section = layoutInflater.inflate(R.layout.item_calendar_section, container, false)
            section.findViewById<TextView>(R.id.tv_section).text = label
            section.findViewById<TextView>(R.id.tv_body).text = value
            container.addView(section)
        }
    }

    companion object {
        private const val EXTRA_MODULE = "module_code"
        private const val EXTRA_REGION = "region"
        private const val EXTRA_MONTH = "month"

        /**
         * The month is sent as an Int extra. When it is absent, onCreate reads 1.
         */
        fun start(context: Context, moduleCode: String, region: String, month: Int) {
            context.startActivity(
                Intent(context, CalendarMonthActivity::class.java)
                    .putExtra(EXTRA_MODULE, moduleCode)
                    .putExtra(EXTRA_REGION, region)
                    .putExtra(EXTRA_MONTH, month),
            )
        }
    }
}
