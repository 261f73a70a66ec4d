/*
 * Shows one saved plant diagnosis case and lets the user tick off its checklist, sync it to the
 * expert archive and mark it healed. onCreate reads the case id from the intent and loads the
 * entity on lifecycleScope, then passes it to bindCase. bindCase fills the header, risk badge,
 * cause blocks, checklist and buttons. The shared state is currentCase and checklist: checkbox
 * edits update checklist, serialize it into a copy of currentCase and save it, and a sync stores
 * its receipt number the same way. Marking the case healed calls the repository, reloads the row
 * and runs bindCase again, so every view is rebuilt from storage.
 */
package com.example.androidemptyproject.ui.expert

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.MockExpertSyncRepository
import com.example.androidemptyproject.data.local.DiagnosisCaseEntity
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.domain.PlantDiagnosisEngine
import com.example.androidemptyproject.ui.plant.PlantDetailActivity
import com.example.androidemptyproject.util.ExpertSyncStore
import com.example.androidemptyproject.util.SystemBars
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DiagnosisCaseDetailActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_CASE_ID = "extra_case_id"

        /**
         * Puts the id under EXTRA_CASE_ID, the key onCreate reads. An id of zero or below makes
         * the new screen close at once.
         */
        fun start(context: Context, caseId: Long) {
            context.startActivity(
                Intent(context, DiagnosisCaseDetailActivity::class.java)
                    .putExtra(EXTRA_CASE_ID, caseId)
            )
        }
    }

    private lateinit var repo: LocalDataRepository
    /**
     * Stays at -1 until onCreate reads the intent. Any value that is not positive ends the screen
     * before the repository or any listener is set up.
     */
    private var caseId: Long = -1L
    /**
     * Stays null until the first load finishes, and click and check listeners return early while
     * it is null. Each update replaces it with a copy, so the latest checklist and receipt always
     * sit on the same object.
     */
    private var currentCase: DiagnosisCaseEntity? = null

    /**
     * Formats createdAt, taken as epoch milliseconds, as year-month-day hour:minute in the
     * device's default time zone.
     */
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)

    private val syncRepo = MockExpertSyncRepository()
    /**
     * Working copy of the steps decoded from checklistJson. Each bindCase replaces it, and the
     * checkbox listeners change it one slot at a time.
     */
    private var checklist: MutableList<PlantDiagnosisEngine.ChecklistStep> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_diagnosis_case_detail)
        SystemBars.applySystemBarInsets(findViewById(R.id.header_bar), topInset = true, bottomInset = true)

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        caseId = intent.getLongExtra(EXTRA_CASE_ID, -1L)
        if (caseId <= 0L) {
            finish()
            return
        }
        // Created only after the id check, so no code path touches the lateinit field on an early
        // finish.
        repo = LocalDataRepository(this)

        lifecycleScope.launch {
            // If no row exists for the id, a toast is shown and the screen closes without calling
            // bindCase.
            val item = repo.getDiagnosisCase(caseId)
            if (item == null) {
                Toast.makeText(this@DiagnosisCaseDetailActivity, "未找到该诊断病历", Toast.LENGTH_SHORT).show()
                finish()
                return@launch
            }
            bindCase(item)
        }
    }

    private fun bindCase(item: DiagnosisCaseEntity) {
        currentCase = item

        findViewById<TextView>(R.id.tv_case_plant_name).text = item.plantName
        findViewById<TextView>(R.id.tv_case_meta).text =
            "${item.part} · ${item.symptom} | 浇水：${item.wateringFreq} | ${item.environmentCondition}\n" +
                "建档时间：${dateFmt.format(Date(item.createdAt))}"

        val riskTv = findViewById<TextView>(R.id.tv_case_risk)
        // A resolved case always shows the healed badge in healthy colors, whatever its riskLevel.
        // Among unresolved cases, any value other than "high" or "medium", including an unknown
        // one, gets the low-risk badge.
        if (item.resolved) {
            riskTv.text = getString(R.string.diagnosis_healed_badge)
            riskTv.setBackgroundColor(ContextCompat.getColor(this, R.color.badge_healthy_bg))
            riskTv.setTextColor(ContextCompat.getColor(this, R.color.badge_healthy_text))
        } else when (item.riskLevel) {
            "high" -> {
                riskTv.text = "高风险"
                riskTv.setBackgroundColor(ContextCompat.getColor(this, R.color.badge_danger_bg))
                riskTv.setTextColor(ContextCompat.getColor(this, R.color.badge_danger_text))
            }
            "medium" -> {
                riskTv.text = "中风险"
                riskTv.setBackgroundColor(ContextCompat.getColor(this, R.color.badge_warning_bg))
                riskTv.setTextColor(ContextCompat.getColor(this, R.color.badge_warning_text))
            }
            else -> {
                riskTv.text = "低风险"
                riskTv.setBackgroundColor(ContextCompat.getColor(this, R.color.badge_healthy_bg))
                riskTv.setTextColor(ContextCompat.getColor(this, R.color.badge_healthy_text))
            }
        }

        findViewById<TextView>(R.id.tv_case_isolation).text =
            if (item.resolved) {
                "复诊状态：已完成全部处置并恢复健康，可正常加入日常巡检。"
            } else {
                "隔离观察周期：建议隔离 ${item.isolationDays} 天 · 首要疑因：${item.topDiagnosis}"
            }

        val receiptTv = findViewById<TextView>(R.id.tv_sync_receipt)
        val btnSync = findViewById<TextView>(R.id.btn_sync_case)
        // A null receipt number and a whitespace-only one both count as not yet synced.
        receiptTv.text = if (item.syncReceiptNo.isNullOrBlank()) {
            "尚未同步至专家云档案"
        } else {
            "云档案回执单号：${item.syncReceiptNo}"
        }
        // Reads currentCase when clicked, not the item passed to bindCase, and again once the sync
        // returns, so the saved copy keeps any checklist edits or healing made meanwhile. Each
        // click syncs again and overwrites the stored receipt number. Since setOnClickListener
        // replaces the old listener, rebinding never stacks handlers.
        btnSync.setOnClickListener {
            lifecycleScope.launch {
                val c = currentCase ?: return@launch
                val receipt = syncRepo.syncDiagnosisCase(c.plantName, c.topDiagnosis, c.riskLevel)
                ExpertSyncStore.recordReceipt(receipt)
                val updated = (currentCase ?: c).copy(syncReceiptNo = receipt.receiptNo)
                repo.updateDiagnosisCase(updated)
                currentCase = updated
                receiptTv.text = "云档案回执单号：${receipt.receiptNo}"
                Toast.makeText(this@DiagnosisCaseDetailActivity, "已同步：${receipt.receiptNo}", Toast.LENGTH_SHORT).show()
            }
        }

        val causesContainer = findViewById<LinearLayout>(R.id.container_top_causes)
        // bindCase runs again after healing, so old cause blocks are cleared first; otherwise they
        // would appear twice.
        causesContainer.removeAllViews()
        // Causes are numbered from 1. For example, a second cause with probabilityPercent 42 reads
        // "2. name · 42%", and because the bar's max is 100 it is filled 42 percent.
        PlantDiagnosisEngine.causesFromJson(item.diagnosisSummaryJson).forEachIndexed { index, cause ->
            val block = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_field_rounded)
                // Padding, margins and the bar height are raw pixel values, so their size on
                // screen depends on the display density.
                setPadding(24, 18, 24, 18)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 14 }
            }
            val title = TextView(this).apply {
                text = "${index + 1}. ${cause.name} · ${cause.probabilityPercent}%"
                textSize = 14f
                setTextColor(ContextCompat.getColor(this@DiagnosisCaseDetailActivity, R.color.ink))
                paint.isFakeBoldText = true
            }
            val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 100
                progress = cause.probabilityPercent
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    16
                ).apply { topMargin = 8 }
            }
            val reason = TextView(this).apply {
                text = "${cause.reason}\n处置：${cause.actionHint}"
                textSize = 12f
                setTextColor(ContextCompat.getColor(this@DiagnosisCaseDetailActivity, R.color.ink_muted))
                setPadding(0, 8, 0, 0)
            }
            block.addView(title)
            block.addView(bar)
            block.addView(reason)
            causesContainer.addView(block)
        }

        // Decoding again drops the in-memory list. This loses nothing, because each toggle has
        // already saved checklistJson through the repository.
        checklist = PlantDiagnosisEngine.checklistFromJson(item.checklistJson).toMutableList()
        renderChecklist(item.resolved)

        val btnHeal = findViewById<TextView>(R.id.btn_mark_healed)
        updateHealButtonState(btnHeal, item.resolved)
        // Healing needs an unresolved case and a non-empty checklist with every step done; an
        // empty checklist can never be marked healed. After the repository call, bindCase runs
        // again with the reloaded row, which disables the checkboxes and the button.
        btnHeal.setOnClickListener {
            if (currentCase?.resolved == true) return@setOnClickListener
            val allDone = checklist.isNotEmpty() && checklist.all { it.done }
            if (!allDone) {
                Toast.makeText(this, "请先逐项勾选完成全部 5 步急救措施", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            lifecycleScope.launch {
                repo.resolveDiagnosisAndHealPlant(caseId)
                repo.getDiagnosisCase(caseId)?.let { bindCase(it) }
                Toast.makeText(
                    this@DiagnosisCaseDetailActivity,
                    "已确认复诊痊愈，关联植物已恢复健康！",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        val btnPlant = findViewById<View>(R.id.btn_jump_plant)
        // Hidden when the case has no linked plant. The click handler uses the item from this
        // bind.
        btnPlant.visibility = if (item.plantId != null) View.VISIBLE else View.GONE
        btnPlant.setOnClickListener {
            val pid = item.plantId ?: return@setOnClickListener
            startActivity(PlantDetailActivity.intent(this, pid))
        }

        findViewById<View>(R.id.btn_jump_compare).setOnClickListener {
            WikiCompareActivity.start(this)
        }
    }

    /**
     * Builds one CheckBox per step, all disabled once the case is resolved. The counter reads, for
     * example, "已完成 3 / 5" when three of five steps are done.
     */
    private fun renderChecklist(resolved: Boolean) {
        val container = findViewById<LinearLayout>(R.id.container_checklist)
        container.removeAllViews()
        val done = checklist.count { it.done }
        findViewById<TextView>(R.id.tv_checklist_progress).text =
            "已完成 $done / ${checklist.size}"

        checklist.forEachIndexed { index, step ->
            val cb = CheckBox(this).apply {
                text = "${index + 1}. ${step.label}"
                // isChecked is set before the listener is attached, so filling in the saved state
                // does not trigger a save.
                isChecked = step.done
                isEnabled = !resolved
                textSize = 13f
                setTextColor(ContextCompat.getColor(this@DiagnosisCaseDetailActivity, R.color.ink))
                setPadding(8, 12, 8, 12)
                // Replaces only this step's slot through its index, keeping the label from the
                // render. The counter is recomputed over the whole list.
                setOnCheckedChangeListener { _, checked ->
                    checklist[index] = step.copy(done = checked)
                    val d = checklist.count { it.done }
                    this@DiagnosisCaseDetailActivity.findViewById<TextView>(R.id.tv_checklist_progress).text =
                        "已完成 $d / ${checklist.size}"
                    val c = currentCase ?: return@setOnCheckedChangeListener
                    // Serializes the full list into a copy of currentCase. currentCase is updated
                    // at once and the save runs in the background, so the next toggle builds on
                    // this state even before the write finishes.
                    val updated = c.copy(checklistJson = PlantDiagnosisEngine.checklistToJson(checklist))
                    currentCase = updated
                    lifecycleScope.launch { repo.updateDiagnosisCase(updated) }
                    // Refreshes the heal button so its background reflects whether every step is
                    // now done.
                    updateHealButtonState(
                        this@DiagnosisCaseDetailActivity.findViewById(R.id.btn_mark_healed),
                        updated.resolved
                    )
                }
            }
            container.addView(cb)
        }
    }

    /**
     * A resolved case gets a disabled healed label. Otherwise the button stays enabled and only
     * its background changes: for example, four of five steps done gives the emphasis style, and
     * five of five gives the primary style. The click handler still rejects an incomplete list.
     */
    private fun updateHealButtonState(btn: TextView, resolved: Boolean) {
        if (resolved) {
            btn.text = getString(R.string.diagnosis_healed_badge)
            btn.isEnabled = false
            btn.setBackgroundResource(R.drawable.bg_btn_disabled)
        } else {
            val allDone = checklist.isNotEmpty() && checklist.all { it.done }
            btn.text = getString(R.string.diagnosis_mark_healed)
            btn.isEnabled = true
            btn.setBackgroundResource(
                if (allDone) R.drawable.bg_btn_primary else R.drawable.bg_btn_emphasis
            )
        }
    }
}
