/*
 * Runs a plant-diagnosis wizard: the user picks a stored plant or types a temporary name, picks
 * one option in each of four symptom and environment chip groups, and taps a button to diagnose.
 * The chosen options are kept in mutable fields that runDiagnosis reads, passes to
 * PlantDiagnosisEngine, and then sends to the expert sync repository. The returned receipt is
 * recorded, a case built from the result and receipt number is saved locally, and the result panel
 * is filled in. Plants load asynchronously, so the spinner is bound only after repo.allPlants()
 * returns.
 */
package com.example.androidemptyproject.ui.expert

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.MockExpertSyncRepository
import com.example.androidemptyproject.data.local.DiagnosisCaseEntity
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.domain.PlantDiagnosisEngine
import com.example.androidemptyproject.util.ExpertSyncStore
import com.example.androidemptyproject.util.SystemBars
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

import kotlinx.coroutines.launch

class PlantDiagnosisActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any coroutine or click handler can reach it.
     */
    private lateinit var repo: LocalDataRepository
    private val syncRepo = MockExpertSyncRepository()
    private lateinit var spPlant: Spinner
    private lateinit var etCustomPlant: EditText
    private lateinit var tvWizardStep: TextView
    private lateinit var panelResult: LinearLayout

    private var plants: List<PlantEntity> = emptyList()
    /**
     * Null means the trailing temporary-plant entry is chosen, or no selection event has happened
     * yet; runDiagnosis then falls back to the typed name.
     */
    private var selectedPlantId: Long? = null
    private var selectedPart = PlantDiagnosisEngine.SymptomPart.LEAF
    private var selectedSymptom = PlantDiagnosisEngine.SymptomType.YELLOW_SCORCH
    private var selectedWatering = PlantDiagnosisEngine.WateringFreq.MODERATE
    private var selectedEnv = PlantDiagnosisEngine.EnvironmentCondition.AVG_SCATTERED
    /**
     * Id of the most recently saved case; each diagnosis overwrites it, and the case-detail button
     * does nothing while it is null.
     */
    private var savedCaseId: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_plant_diagnosis)
        SystemBars.applySystemBarInsets(findViewById(R.id.header_bar), horizontalInclude = true)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        repo = LocalDataRepository(this)
        spPlant = findViewById(R.id.sp_plant)
        etCustomPlant = findViewById(R.id.et_custom_plant)
        tvWizardStep = findViewById(R.id.tv_wizard_step)
        panelResult = findViewById(R.id.panel_result)

        // A missing extra returns -1 and takeIf turns any non-positive id into null, matching
        // start(), which only puts positive ids.
        val preselectId = intent.getLongExtra(EXTRA_PLANT_ID, -1L).takeIf { it > 0L }
        setupChips()
        updateStepLabel("第 1~3 步 · 请确认症状与近 7 日环境")

        lifecycleScope.launch {
            plants = repo.allPlants()
            bindPlantSpinner(preselectId)
        }

        findViewById<View>(R.id.btn_run_diagnosis).setOnClickListener { runDiagnosis() }
        findViewById<View>(R.id.btn_open_case_detail).setOnClickListener {
            savedCaseId?.let { DiagnosisCaseDetailActivity.start(this, it) }
        }
    }

    /**
     * Builds one spinner row per plant plus one trailing temporary-plant row, so spinner positions
     * 0 until plants.size map directly onto the plants list.
     */
    private fun bindPlantSpinner(preselectId: Long?) {
        val items = plants.map { "${it.name}（${statusLabel(it.status)}）" } + listOf("临时植物（手动输入名称）")
        spPlant.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items)
        // A preselect id that is not in the loaded list falls back to index 0, as does no
        // preselect.
        val selectIndex = if (preselectId != null) {
            plants.indexOfFirst { it.id == preselectId }.takeIf { it >= 0 } ?: 0
        } else 0
        spPlant.setSelection(selectIndex)
        spPlant.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // For example, with 3 plants the spinner has 4 rows; position 3 clears
                // selectedPlantId and shows the name field for manual entry.
                if (position < plants.size) {
                    selectedPlantId = plants[position].id
                    etCustomPlant.visibility = View.GONE
                } else {
                    selectedPlantId = null
                    etCustomPlant.visibility = View.VISIBLE
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun setupChips() {
        bindSingleChipGroup(
            findViewById(R.id.chip_group_part),
            PlantDiagnosisEngine.SymptomPart.entries,
            selectedPart,
            { it.label }
        ) { selectedPart = it }

        bindSingleChipGroup(
            findViewById(R.id.chip_group_symptom),
            PlantDiagnosisEngine.SymptomType.entries,
            selectedSymptom,
            { it.label }
        ) { selectedSymptom = it }

        bindSingleChipGroup(
            findViewById(R.id.chip_group_watering),
            PlantDiagnosisEngine.WateringFreq.entries,
            selectedWatering,
            { it.label }
        ) { selectedWatering = it }

        bindSingleChipGroup(
            findViewById(R.id.chip_group_env),
            PlantDiagnosisEngine.EnvironmentCondition.entries,
            selectedEnv,
            { it.label }
        ) { selectedEnv = it }
    }

    /**
     * Rebuilds the group with one checkable chip per enum entry and writes the picked value back
     * through onSelected; single selection plus required selection means exactly one chip stays
     * checked.
     */
    private fun <T : Enum<T>> bindSingleChipGroup(
        group: ChipGroup,
        options: List<T>,
        initial: T,
        labelOf: (T) -> String,
        onSelected: (T) -> Unit
    ) {
        group.isSingleSelection = true
        group.isSelectionRequired = true
        group.removeAllViews()
        options.forEach { option ->
            group.addView(
                Chip(this).apply {
                    text = labelOf(option)
                    isCheckable = true
                    // The initial check is set before the listener is attached, so onSelected is
                    // not fired for it; the backing field already holds that value.
                    isChecked = option == initial
                    setEnsureMinTouchTargetSize(false)
                    // Only checked events are forwarded, because in single-selection mode the
                    // deselected chip also reports a change.
                    setOnCheckedChangeListener { _, isChecked ->
                        if (isChecked) onSelected(option)
                    }
                }
            )
        }
    }

    private fun runDiagnosis() {
        // The plant is looked up by id in the current list rather than by spinner position.
        val selectedPlant = selectedPlantId?.let { id -> plants.find { it.id == id } }
        // The name comes from the selected plant, else the trimmed typed text, else a default
        // label; for example, input of only spaces trims to empty and gets the default.
        val targetName = selectedPlant?.name
            ?: etCustomPlant.text.toString().trim().ifEmpty { "未命名盆栽" }
        val input = PlantDiagnosisEngine.DiagnosisInput(
            plantName = targetName,
            part = selectedPart,
            symptom = selectedSymptom,
            wateringFreq = selectedWatering,
            environment = selectedEnv
        )
        val result = PlantDiagnosisEngine.diagnose(input)

        // The steps are ordered: sync first to obtain a receipt, then save the case carrying that
        // receipt number, then show the result, so the UI only updates after the save returns.
        lifecycleScope.launch {
            // The first of topCauses is sent and stored as the probable cause, and the full list
            // is serialized separately.
            val receipt = syncRepo.syncDiagnosisCase(targetName, result.topCauses.first().name, result.riskLevel.code)
            ExpertSyncStore.recordReceipt(receipt)
            // Enum options are stored as their display labels, not their enum names, and come from
            // the input the result was computed from, whatever chips changed during the sync.
            val caseEntity = DiagnosisCaseEntity(
                plantId = selectedPlant?.id,
                plantName = targetName,
                part = input.part.label,
                symptom = input.symptom.label,
                wateringFreq = input.wateringFreq.label,
                environmentCondition = input.environment.label,
                topDiagnosis = result.topCauses.first().name,
                diagnosisSummaryJson = PlantDiagnosisEngine.causesToJson(result.topCauses),
                riskLevel = result.riskLevel.code,
                isolationDays = result.isolationDays,
                checklistJson = PlantDiagnosisEngine.checklistToJson(result.checklist),
                syncReceiptNo = receipt.receiptNo
            )
            savedCaseId = repo.saveDiagnosisCase(caseEntity)
            // The flag is true only when a stored plant was chosen and the risk is HIGH; a
            // temporary plant never sets it.
            bindResult(result, receipt.receiptNo, markPlantSick = selectedPlant != null && result.riskLevel == PlantDiagnosisEngine.RiskLevel.HIGH)
        }
    }

    /**
     * Fills the result panel from a finished diagnosis and rebuilds the cause list, so repeated
     * runs replace the previous output instead of adding to it.
     */
    private fun bindResult(
        result: PlantDiagnosisEngine.DiagnosisResult,
        receiptNo: String,
        markPlantSick: Boolean
    ) {
        updateStepLabel("第 4 步 · 诊断已建档（回执 $receiptNo）")
        panelResult.visibility = View.VISIBLE
        val badge = findViewById<TextView>(R.id.tv_risk_badge)
        badge.text = result.riskLevel.label
        // Each risk level maps to one background and text colour pair; the when has no else
        // branch, so it covers every level the enum defines.
        when (result.riskLevel) {
            PlantDiagnosisEngine.RiskLevel.HIGH -> {
                badge.setBackgroundColor(ContextCompat.getColor(this, R.color.badge_danger_bg))
                badge.setTextColor(ContextCompat.getColor(this, R.color.badge_danger_text))
            }
            PlantDiagnosisEngine.RiskLevel.MEDIUM -> {
                badge.setBackgroundColor(ContextCompat.getColor(this, R.color.badge_warning_bg))
                badge.setTextColor(ContextCompat.getColor(this, R.color.badge_warning_text))
            }
            PlantDiagnosisEngine.RiskLevel.LOW -> {
                badge.setBackgroundColor(ContextCompat.getColor(this, R.color.badge_healthy_bg))
                badge.setTextColor(ContextCompat.getColor(this, R.color.badge_healthy_text))
            }
        }
        findViewById<TextView>(R.id.tv_result_summary).text = result.summary
        findViewById<TextView>(R.id.tv_isolation_sync).text =
            buildString {
                append("建议隔离观察 ").append(result.isolationDays).append(" 天 · 同步回执：").append(receiptNo)
                // The extra line is only text; this method changes no stored data.
                if (markPlantSick) append("\n已自动将该植物标记为「生病待处置」并在专家台预警。")
            }

        val causesContainer = findViewById<LinearLayout>(R.id.container_causes)
        // Cleared first so that each run shows only its own causes.
        causesContainer.removeAllViews()
        result.topCauses.forEachIndexed { index, cause ->
            causesContainer.addView(
                TextView(this).apply {
                    // Causes are numbered from 1, so index 0 is shown as "1.".
                    text = "${index + 1}. ${cause.name}（概率 ${cause.probabilityPercent}%）\n${cause.reason}\n处置建议：${cause.actionHint}"
                    textSize = 13f
                    setTextColor(ContextCompat.getColor(this@PlantDiagnosisActivity, R.color.ink))
                    setBackgroundResource(R.drawable.bg_field_rounded)
                    // Padding and bottomMargin are raw pixel values, not scaled by screen density.
                    setPadding(24, 18, 24, 18)
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { bottomMargin = 16 }
                }
            )
        }

        Toast.makeText(this, "诊断完成，已保存至病历夹（$receiptNo）", Toast.LENGTH_SHORT).show()
    }

    private fun updateStepLabel(text: String) {
        tvWizardStep.text = text
    }

    /**
     * Any status other than the two matched strings, including unknown ones, is shown with the
     * healthy label.
     */
    private fun statusLabel(status: String): String = when (status) {
        "sick" -> "生病"
        "dormant" -> "休眠"
        else -> "健康"
    }

    companion object {
        private const val EXTRA_PLANT_ID = "extra_plant_id"

        /**
         * Opens the screen and attaches the plant id only when it is positive; passing null or 0
         * opens it with no preselection, so the spinner starts at its first row.
         */
        fun start(context: Context, plantId: Long? = null) {
            context.startActivity(
                Intent(context, PlantDiagnosisActivity::class.java).apply {
                    if (plantId != null && plantId > 0L) {
                        putExtra(EXTRA_PLANT_ID, plantId)
                    }
                }
            )
        }
    }
}
