/*
 * Shows a fertilizer calculator where a plant, growth stage, dilution mode, concentration and
 * water volume together produce the amount of concentrate or powder to add. Every input path (text
 * edits, preset chips, stage and mode chips, plant selection) ends in recalculate, which builds a
 * FertilizerInput, asks FertilizerDilutionCalculator for a result, keeps it in lastResult and
 * repaints the amount, ratio line, warning badge and save button. Plants load asynchronously after
 * the first calculation. Saving reads lastResult. A FORBIDDEN result redirects to diagnosis.
 * Otherwise it gets a sync receipt, records it, writes a care log that quotes the receipt number,
 * then closes.
 */
package com.example.androidemptyproject.ui.expert

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.MockExpertSyncRepository
import com.example.androidemptyproject.data.local.CareLogEntity
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.domain.FertilizerDilutionCalculator
import com.example.androidemptyproject.domain.FertilizerDilutionCalculator.DilutionMode
import com.example.androidemptyproject.domain.FertilizerDilutionCalculator.FertilizerInput
import com.example.androidemptyproject.domain.FertilizerDilutionCalculator.FertilizerResult
import com.example.androidemptyproject.domain.FertilizerDilutionCalculator.PlantGrowthStage
import com.example.androidemptyproject.domain.FertilizerDilutionCalculator.SafetyWarningLevel
import com.example.androidemptyproject.util.ExpertSyncStore
import com.example.androidemptyproject.util.SystemBars
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.launch

/**
 * 施肥计算器（稀释配比 / 克升定量）。
 */
class FertilizerCalculatorActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any coroutine or listener can reach it, so it must not be
     * touched earlier.
     */
    private lateinit var repo: LocalDataRepository
    private val syncRepo = MockExpertSyncRepository()

    private lateinit var spPlant: Spinner
    private lateinit var etConcValue: EditText
    private lateinit var etWaterMl: EditText
    private lateinit var tvConcLabel: TextView
    private lateinit var chipGroupConcPresets: ChipGroup
    private lateinit var tvCalcAmount: TextView
    private lateinit var tvCalcRatioInfo: TextView
    private lateinit var tvSafetyWarning: TextView
    private lateinit var btnSaveLog: TextView

    /**
     * Replaced once when the coroutine load finishes; spinner positions index directly into this
     * list.
     */
    private var plants: List<PlantEntity> = emptyList()
    /**
     * Stays null while plants are loading, when the list is empty, or until the spinner reports a
     * selection; saving refuses to write a log while it is null.
     */
    private var selectedPlant: PlantEntity? = null
    /**
     * Both defaults must be set before the chip setup runs, because each chip's initial checked
     * state is compared against them.
     */
    private var selectedMode = DilutionMode.RATIO
    private var selectedStage = PlantGrowthStage.GROWING

    /**
     * The save button reuses this snapshot instead of recomputing, so it always reflects the
     * fields as of their last change.
     */
    private var lastResult: FertilizerResult? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_fertilizer_calculator)
        SystemBars.applySystemBarInsets(findViewById(R.id.header_bar), horizontalInclude = true)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        repo = LocalDataRepository(this)

        spPlant = findViewById(R.id.sp_fert_plant)
        etConcValue = findViewById(R.id.et_conc_value)
        etWaterMl = findViewById(R.id.et_water_ml)
        tvConcLabel = findViewById(R.id.tv_conc_label)
        chipGroupConcPresets = findViewById(R.id.chip_group_conc_presets)
        tvCalcAmount = findViewById(R.id.tv_calc_amount)
        tvCalcRatioInfo = findViewById(R.id.tv_calc_ratio_info)
        tvSafetyWarning = findViewById(R.id.tv_safety_warning)
        btnSaveLog = findViewById(R.id.btn_save_fert_log)

        // A missing extra yields -1, and takeIf turns any non-positive id into null, meaning "no
        // preselection".
        val preselect = intent.getLongExtra(EXTRA_PLANT_ID, -1L).takeIf { it > 0 }

        // bindConcPresets reads selectedMode, so the default mode chosen above decides which
        // presets and label appear first.
        setupStageChips()
        setupModeChips()
        setupWaterPresets()
        bindConcPresets()

        // One watcher serves both fields, so every edit triggers a full recalculation, including
        // programmatic setText from preset chips.
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = recalculate()
        }
        etConcValue.addTextChangedListener(textWatcher)
        etWaterMl.addTextChangedListener(textWatcher)

        // Loading runs on lifecycleScope, so the spinner is filled only after the query returns
        // and the work is dropped if the activity is destroyed.
        lifecycleScope.launch {
            plants = repo.allPlants()
            bindPlantSpinner(preselect)
        }

        btnSaveLog.setOnClickListener { saveFertilizerLog() }
        // Runs synchronously so lastResult is populated before the plant list arrives and before
        // the user can press save.
        recalculate()
    }

    private fun bindPlantSpinner(preselect: Long?) {
        // The placeholder row has no selection listener, so selectedPlant stays null and saving
        // falls into the "add a plant first" toast.
        if (plants.isEmpty()) {
            spPlant.adapter = ArrayAdapter(
                this, 
                android.R.layout.simple_spinner_dropdown_item, 
                listOf("暂无花盆植物（仅试算）")
            )
            selectedPlant = null
            return
        }
        // Labels are built in the same order as plants, so a spinner position maps straight to a
        // PlantEntity.
        val labels = plants.map { "${it.name}（${statusLabel(it.status)}）" }
        spPlant.adapter = ArrayAdapter(
            this, 
            android.R.layout.simple_spinner_dropdown_item, 
            labels
        )
        // For example, a preselected id that matches the third plant gives index 2; a null id or
        // an id not in the list falls back to 0.
        val index = plants.indexOfFirst { it.id == preselect }.takeIf { it >= 0 } ?: 0
        spPlant.setSelection(index)
        spPlant.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // getOrNull guards against a position outside the list instead of throwing.
                selectedPlant = plants.getOrNull(position)
                selectedPlant?.let { 
                    // Picking a plant overrides any stage the user chose by hand. Status "sick"
                    // maps to SICK, "dormant" to DORMANT, and anything else to GROWING.
                    selectStageChip(
                        when (it.status) {
                            "sick" -> PlantGrowthStage.SICK
                            "dormant" -> PlantGrowthStage.DORMANT
                            else -> PlantGrowthStage.GROWING
                        }
                    ) 
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    private fun setupStageChips() {
        val group = findViewById<ChipGroup>(R.id.chip_group_stage)
        // Single selection together with required selection keeps exactly one stage checked at all
        // times.
        group.isSingleSelection = true
        group.isSelectionRequired = true
        // Clearing first keeps any layout-defined children out, so only these generated chips
        // exist.
        group.removeAllViews()
        PlantGrowthStage.values().forEach { stage ->
            val chip = Chip(this).apply {
                text = stage.label
                // The enum is stored in the tag so selectStageChip can find the matching chip
                // without keeping references.
                tag = stage
                isCheckable = true
                // The initial state is set before the listener is attached, so building the chips
                // does not trigger recalculate.
                isChecked = stage == selectedStage
                setEnsureMinTouchTargetSize(false)
                setOnCheckedChangeListener { _, checked ->
                    if (checked) {
                        selectedStage = stage
                        recalculate()
                    }
                }
            }
            group.addView(chip)
        }
    }

    /**
     * Updates the field directly and then checks the chip. If the chip was not already checked,
     * its own listener fires too and recalculates a second time.
     */
    private fun selectStageChip(stage: PlantGrowthStage) {
        selectedStage = stage
        val group = findViewById<ChipGroup>(R.id.chip_group_stage)
        for (i in 0 until group.childCount) {
            val chip = group.getChildAt(i) as? Chip ?: continue
            if (chip.tag == stage) {
                chip.isChecked = true
                break
            }
        }
        // Needed for the case where the chip was already checked, because then no change listener
        // fires.
        recalculate()
    }

    private fun setupModeChips() {
        val group = findViewById<ChipGroup>(R.id.chip_group_mode)
        group.isSingleSelection = true
        group.isSelectionRequired = true
        group.removeAllViews()
        // Unlike the stage chips, mode chips carry no tag, since nothing has to look them up
        // later.
        DilutionMode.values().forEach { mode ->
            val chip = Chip(this).apply {
                text = mode.label
                isCheckable = true
                isChecked = mode == selectedMode
                setEnsureMinTouchTargetSize(false)
                setOnCheckedChangeListener { _, checked ->
                    if (checked) {
                        selectedMode = mode
                        // Resets the value to the new mode's default ("1000" for ratio, "1.0" for
                        // g/L). selectedMode is already updated, so the watcher's recalculation
                        // here uses the new mode, and the label and presets switch right after.
                        etConcValue.setText(
                            if (mode == DilutionMode.RATIO) "1000" else "1.0"
                        )
                        bindConcPresets()
                        recalculate()
                    }
                }
            }
            group.addView(chip)
        }
    }

    /**
     * Rebuilds the label and preset chips from selectedMode. It runs at startup and on every mode
     * change, so the old presets are cleared first.
     */
    private fun bindConcPresets() {
        chipGroupConcPresets.removeAllViews()
        if (selectedMode == DilutionMode.RATIO) {
            tvConcLabel.text = "稀释倍率分母（如 1000 代表 1:1000）"
            // Tapping "1:1500" writes 1500 into the field, and the text watcher recalculates.
            listOf(500, 1000, 1500, 2000).forEach { d ->
                val chip = Chip(this).apply {
                    text = "1:$d"
                    isCheckable = false
                    setEnsureMinTouchTargetSize(false)
                    setOnClickListener { etConcValue.setText(d.toString()) }
                }
                chipGroupConcPresets.addView(chip)
            }
        } else {
            tvConcLabel.text = "粉剂/颗粒溶肥浓度 (g/L)"
            // The doubles render as "0.5", "1.0" and so on, both on the chip and in the field.
            listOf(0.5, 1.0, 1.5, 2.0).forEach { g ->
                val chip = Chip(this).apply {
                    text = "$g g/L"
                    isCheckable = false
                    setEnsureMinTouchTargetSize(false)
                    setOnClickListener { etConcValue.setText(g.toString()) }
                }
                chipGroupConcPresets.addView(chip)
            }
        }
    }

    private fun setupWaterPresets() {
        val group = findViewById<ChipGroup>(R.id.chip_group_water_presets)
        group.removeAllViews()
        listOf(500, 1000, 2000, 3000).forEach { ml ->
            val chip = Chip(this).apply {
                text = "$ml mL"
                isCheckable = false
                setEnsureMinTouchTargetSize(false)
                setOnClickListener { etWaterMl.setText(ml.toString()) }
            }
            group.addView(chip)
        }
    }

    /**
     * Reads both fields fresh on every call. Bad input is replaced with defaults instead of being
     * reported.
     */
    private fun recalculate() {
        // Null on empty or non-numeric text, which the branches below replace with a per-mode
        // default.
        val concVal = etConcValue.text.toString().trim().toDoubleOrNull()
        // Empty or unparseable water becomes 0.0.
        val waterMl = etWaterMl.text.toString().trim().toDoubleOrNull() ?: 0.0

        val input = if (selectedMode == DilutionMode.RATIO) {
            // toInt truncates and coerceAtLeast keeps the ratio at least 1. For example, "1500.7"
            // gives 1500, empty gives 1000, and "-5" or "0" gives 1.
            FertilizerInput(
                mode = DilutionMode.RATIO,
                ratioDenominator = (concVal?.toInt() ?: 1000).coerceAtLeast(1),
                potWaterMl = waterMl.coerceAtLeast(0.0),
                stage = selectedStage
            )
        } else {
            // The g/L concentration is passed in the gramsPerLiter field. Empty text becomes 1.0
            // and negatives are clamped to 0.0.
            FertilizerInput(
                mode = DilutionMode.GRAM_PER_LITER,
                gramsPerLiter = (concVal ?: 1.0).coerceAtLeast(0.0),
                potWaterMl = waterMl.coerceAtLeast(0.0),
                stage = selectedStage
            )
        }

        val result = FertilizerDilutionCalculator.calculate(input)
        lastResult = result

        // On FORBIDDEN a zero amount is shown whatever the calculator computed.
        tvCalcAmount.text = if (result.warningLevel == SafetyWarningLevel.FORBIDDEN) {
            "0.0（暂停施肥）"
        } else {
            if (result.mode == DilutionMode.RATIO) {
                "加入原液 ${result.addConcentrateMl} mL"
            } else {
                "加入肥粉 ${result.addPowderGrams} g"
            }
        }
        // toInt truncates the displayed volume, so 1500.9 mL shows as 1500.
        tvCalcRatioInfo.text = "水壶容量：${result.potWaterMl.toInt()} mL · 实际配比：${result.effectiveRatioText}"

        tvSafetyWarning.text = result.warningMessage
        // Each branch sets the badge colors and the button look together. The button stays
        // clickable on FORBIDDEN, and saveFertilizerLog handles that case.
        when (result.warningLevel) {
            SafetyWarningLevel.FORBIDDEN -> {
                tvSafetyWarning.setBackgroundColor(ContextCompat.getColor(this, R.color.badge_danger_bg))
                tvSafetyWarning.setTextColor(ContextCompat.getColor(this, R.color.badge_danger_text))
                btnSaveLog.setBackgroundResource(R.drawable.bg_btn_disabled)
                btnSaveLog.text = "病弱期禁肥 · 建议先去自诊"
            }
            SafetyWarningLevel.CAUTION -> {
                tvSafetyWarning.setBackgroundColor(ContextCompat.getColor(this, R.color.badge_warning_bg))
                tvSafetyWarning.setTextColor(ContextCompat.getColor(this, R.color.badge_warning_text))
                btnSaveLog.setBackgroundResource(R.drawable.bg_btn_emphasis)
                btnSaveLog.text = getString(R.string.fertilizer_save_log)
            }
            SafetyWarningLevel.SAFE -> {
                tvSafetyWarning.setBackgroundColor(ContextCompat.getColor(this, R.color.badge_healthy_bg))
                tvSafetyWarning.setTextColor(ContextCompat.getColor(this, R.color.badge_healthy_text))
                btnSaveLog.setBackgroundResource(R.drawable.bg_btn_primary)
                btnSaveLog.text = getString(R.string.fertilizer_save_log)
            }
        }
    }

    private fun saveFertilizerLog() {
        // Returns silently if nothing has been calculated; onCreate normally sets the result
        // before any click is possible.
        val result = lastResult ?: return

        // Checked before the plant check, so diagnosis opens even without a plant; its id is then
        // passed as null.
        if (result.warningLevel == SafetyWarningLevel.FORBIDDEN) {
            Toast.makeText(this, "病弱期植物禁止施肥，请先排查病害！", Toast.LENGTH_SHORT).show()
            PlantDiagnosisActivity.start(this, selectedPlant?.id)
            return
        }

        val plant = selectedPlant ?: run {
            Toast.makeText(this, "请先在「花盆」添加植物后再关联施肥记录", Toast.LENGTH_SHORT).show()
            return
        }

        // The sync must run first so its receipt number can be embedded in the care log note. The
        // button stays disabled until the screen closes, so a second tap writes nothing twice.
        btnSaveLog.isEnabled = false
        lifecycleScope.launch {
            // 1. 生成专家同步单号
            val receipt = syncRepo.syncFertilizerRecord(
                plant.name,
                result.careNoteSummary
            )
            ExpertSyncStore.recordReceipt(receipt)

            // 2. 写入管家记录
            repo.addCareLog(
                CareLogEntity(
                    plantId = plant.id,
                    type = "fertilize",
                    note = result.careNoteSummary + "（同步单号：${receipt.receiptNo}）"
                )
            )

            Toast.makeText(
                this@FertilizerCalculatorActivity,
                "已记入「${plant.name}」施肥记录（${receipt.receiptNo}）",
                Toast.LENGTH_SHORT
            ).show()
            // Closes only after the receipt and the care log have both been written.
            finish()
        }
    }

    /**
     * Uses the same status strings as the spinner's stage mapping; any other value is labelled
     * healthy.
     */
    private fun statusLabel(status: String): String = when (status) {
        "sick" -> "生病"
        "dormant" -> "休眠"
        else -> "健康"
    }

    companion object {
        private const val EXTRA_PLANT_ID = "extra_plant_id"
        /**
         * Only positive ids are put into the intent, so a null, zero or negative id opens the
         * calculator with the first plant selected.
         */
        fun start(context: Context, plantId: Long? = null) {
            val intent = Intent(context, FertilizerCalculatorActivity::class.java).apply {
                plantId?.takeIf { it > 0 }?.let { putExtra(EXTRA_PLANT_ID, it) }
            }
            context.startActivity(intent)
        }
    }
}
