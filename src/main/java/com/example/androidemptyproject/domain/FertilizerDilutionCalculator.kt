/*
 * Converts a pot's water volume into how much fertilizer to add, using either a liquid 1:N ratio
 * or a powder strength in grams per liter, scaled by the plant's growth stage. calculate clamps
 * the input and computes both raw amounts. It keeps only the amount for the chosen mode, after
 * multiplying it by the stage multiplier. From the same stage it then builds the ratio text, the
 * warning level and message, and a one-line care summary. Nothing is stored between calls, so
 * calls can come in any order.
 */
package com.example.androidemptyproject.domain

import kotlin.math.roundToInt

object FertilizerDilutionCalculator {
    /**
     * The defaults describe a 1:1000 ratio or 1 g/L in 1000 mL of water for a growing plant. Only
     * the field that matches mode changes the amount returned.
     */
    data class FertilizerInput(
        val mode: DilutionMode,
        val ratioDenominator: Int = 1000,
        val gramsPerLiter: Double = 1.0,
        val potWaterMl: Double = 1000.0,
        val stage: PlantGrowthStage = PlantGrowthStage.GROWING
    )

    /**
     * Only one of addConcentrateMl and addPowderGrams is set for a given mode, and calculate
     * always sets the other to 0.0.
     */
    data class FertilizerResult(
        val mode: DilutionMode,
        val stage: PlantGrowthStage,
        val potWaterMl: Double,
        val effectiveRatioText: String,
        val addConcentrateMl: Double,
        val addPowderGrams: Double,
        val warningLevel: SafetyWarningLevel,
        val warningMessage: String,
        val careNoteSummary: String
    )

    enum class DilutionMode(val label: String) {
        RATIO("液肥倍率 (1:N)"),
        GRAM_PER_LITER("粉剂浓度 (g/L)")
    }

    /**
     * 生长周期标注：不同阶段对水肥浓度要求不同
     *
     * - GROWING（生长期）：正常配比
     * - BLOOMING（花期）：正常配比，以高磷钾肥为主
     * - DORMANT（休眠期）：自动将浓度减半，防止烧根
     * - SICK（病弱期）：强制停肥预警
     */
    enum class PlantGrowthStage(val label: String, val multiplier: Double) {
        GROWING("生长期", 1.0),
        BLOOMING("花期", 1.0),
        /**
         * calculate multiplies the raw amount by this value, so DORMANT halves the dose and SICK
         * makes it zero.
         */
        DORMANT("休眠期", 0.5),
        SICK("病弱期", 0.0)
    }

    /**
     * 安全预警等级
     */
    enum class SafetyWarningLevel {
        SAFE,      // 安全
        CAUTION,   // 谨慎
        FORBIDDEN  // 禁止
    }

    /**
     * The stage acts in two places: as a number through multiplier, and in the when branches,
     * whose text hardcodes the halving and the ban. If a multiplier changes, those text branches
     * must change with it.
     */
    fun calculate(input: FertilizerInput): FertilizerResult {
        // Negative water or grams clamp to zero, which gives zero amounts. The denominator clamps
        // to 1 so the division below never divides by zero.
        val waterMl = input.potWaterMl.coerceAtLeast(0.0)
        val denominator = input.ratioDenominator.coerceAtLeast(1)
        val gpl = input.gramsPerLiter.coerceAtLeast(0.0)

        // ---- 生长周期调节系数 ----
        val stageMultiplier = input.stage.multiplier

        // ---- 获取最终施肥量（应用生长周期系数），仅计算当前模式所用的量 ----
        val rawConcentrateMl = waterMl / denominator
        // For example, 1000 mL at 1:500 gives 2.0 mL, or 1.0 mL when DORMANT. SICK always gives
        // 0.0.
        val adjustedConcentrateMl =
            if (input.mode == DilutionMode.RATIO) roundTo2(rawConcentrateMl * stageMultiplier) else 0.0

        // Water is converted to liters first, so 2000 mL at 1.5 g/L gives 3.0 g, or 1.5 g when
        // dormant.
        val rawPowderGrams = waterMl / 1000.0 * gpl
        val adjustedPowderGrams =
            if (input.mode == DilutionMode.GRAM_PER_LITER) roundTo2(rawPowderGrams * stageMultiplier) else 0.0

        // ---- 有效倍率文本 ----
        val effectiveRatioText = when (input.mode) {
            DilutionMode.RATIO -> when (input.stage) {
                // The halved dose is shown by doubling the denominator, so 1:500 displays as
                // 1:1000.
                PlantGrowthStage.DORMANT -> "1:${denominator * 2} (原 1:$denominator 减半)"
                PlantGrowthStage.SICK -> "0 (病弱期禁肥)"
                else -> "1:$denominator"
            }

            DilutionMode.GRAM_PER_LITER -> when (input.stage) {
                // Here the multiplied strength is shown directly, so 1.5 g/L becomes 0.75 g/L.
                PlantGrowthStage.DORMANT -> "${roundTo2(gpl * stageMultiplier)} g/L (原 ${roundTo2(gpl)} g/L 减半)"
                PlantGrowthStage.SICK -> "0 g/L (病弱期禁肥)"
                else -> "${roundTo2(gpl * stageMultiplier)} g/L"
            }
        }

        // ---- 病弱期：强制停肥预警 ----
        val pausedCareNote =
            "【水肥评估】${input.stage.label}暂停施肥（水壶 ${waterMl.roundToInt()} mL，原计划 $effectiveRatioText）"

        // ---- 安全预警等级与文案 ----
        val warningLevel = when (input.stage) {
            // The level depends only on the stage, not on the mode or the computed amount.
            PlantGrowthStage.SICK -> SafetyWarningLevel.FORBIDDEN
            PlantGrowthStage.DORMANT -> SafetyWarningLevel.CAUTION
            PlantGrowthStage.BLOOMING -> SafetyWarningLevel.SAFE
            PlantGrowthStage.GROWING -> SafetyWarningLevel.SAFE
        }

        val warningMessage = when (input.stage) {
            PlantGrowthStage.SICK -> "病弱期禁肥预警：根系吸收脆弱，施肥极易烧根！请先停肥排查病害，待恢复后再薄肥。"
            PlantGrowthStage.DORMANT -> "休眠期安全提示：代谢减缓，已自动将原定浓度减半（×0.5）以防肥害烧根。"
            PlantGrowthStage.BLOOMING -> "花期建议：优先选择高磷钾型花肥，忌浓肥且勿直接喷淋花苞。"
            PlantGrowthStage.GROWING -> "生长期正常配比：按稀释后肥液沿盆边缓慢浇灌，避免正午高温施肥。"
        }

        // In both branches the SICK note replaces the normal summary. The normal summary shows the
        // water rounded to whole mL and the amount already rounded to two decimals.
        return when (input.mode) {
            DilutionMode.RATIO -> FertilizerResult(
                mode = input.mode,
                stage = input.stage,
                potWaterMl = waterMl,
                effectiveRatioText = effectiveRatioText,
                addConcentrateMl = adjustedConcentrateMl,
                addPowderGrams = 0.0,
                warningLevel = warningLevel,
                warningMessage = warningMessage,
                careNoteSummary = if (input.stage == PlantGrowthStage.SICK) pausedCareNote
                else "水肥配比：${input.stage.label} · ${waterMl.roundToInt()} mL 清水加原液 ${adjustedConcentrateMl} mL（$effectiveRatioText）"
            )

            DilutionMode.GRAM_PER_LITER -> FertilizerResult(
                mode = input.mode,
                stage = input.stage,
                potWaterMl = waterMl,
                effectiveRatioText = effectiveRatioText,
                addConcentrateMl = 0.0,
                addPowderGrams = adjustedPowderGrams,
                warningLevel = warningLevel,
                warningMessage = warningMessage,
                careNoteSummary = if (input.stage == PlantGrowthStage.SICK) pausedCareNote
                else "水肥配比：${input.stage.label} · ${waterMl.roundToInt()} mL 清水加肥粉 ${adjustedPowderGrams} g（$effectiveRatioText）"
            )
        }
    }

    /**
     * Rounds to two decimals through an integer: 1.234 becomes 123.4, then 123, then 1.23.
     */
    private fun roundTo2(value: Double): Double {
        return (value * 100.0).roundToInt() / 100.0
    }
}
