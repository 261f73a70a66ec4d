/*
 * Compares two plant wiki entries across nine care dimensions and derives a compatibility score
 * and a grouping recommendation. compare builds one row per dimension and starts the score at 100.
 * It deducts points for mismatches in light, temperature, watering and pet toxicity, clamps the
 * score, then passes the three compatibility flags and the score to buildAdvice. The helpers turn
 * free-text light and water descriptions into coarse levels by keyword and parse temperature
 * ranges from digits. No state is kept between calls.
 */
package com.example.androidemptyproject.domain

import com.example.androidemptyproject.data.PlantWikiEntry
import kotlin.math.abs

/**
 * 跨品种对比与组合建议引擎
 * 根据两份 Wiki 知识卡的养护参数进行横向对比和智能建议。
 */
object WikiCompareAdvisor {

    /**
     * sameOrCompatible means strict equality for some dimensions and a looser match for light and
     * temperature.
     */
    data class ComparisonRow(
        val dimension: String,
        val leftValue: String,
        val rightValue: String,
        val sameOrCompatible: Boolean
    )

    data class CompareReport(
        val left: PlantWikiEntry,
        val right: PlantWikiEntry,
        val rows: List<ComparisonRow>,
        val coCultivationTitle: String,
        val coCultivationAdvice: String,
        val compatibilityScore: Int // 20-100
    )

    /**
     * Rows are added in a fixed dimension order. Only light, temperature, watering and pet safety
     * change the score. Type, difficulty, bloom season, fertilizing and soil are display-only.
     */
    fun compare(left: PlantWikiEntry, right: PlantWikiEntry): CompareReport {
        val rows = mutableListOf<ComparisonRow>()
        var score = 100

        // ── 1. 类型对比 ──
        val sameType = left.type == right.type
        rows.add(ComparisonRow("品类属性", left.type, right.type, sameType))

        // ── 2. 养护难度 ──
        val sameDiff = left.difficulty == right.difficulty
        rows.add(ComparisonRow("养护难度", left.difficulty, right.difficulty, sameDiff))

        // ── 3. 光照需求 ──
        val lightCompat = lightLevel(left.light) == lightLevel(right.light) ||
                abs(lightLevel(left.light) - lightLevel(right.light)) <= 1
        /**
         * Levels within one step count as compatible. For example, 全日照 (3) against 散射 (1) differ
         * by 2 and cost 20 points. Unrecognized text maps to 0, so it still matches 散射.
         */
        score -= if (lightCompat) 0 else 20
        rows.add(ComparisonRow("光照需求", "${left.light}（${left.lightTip}）", "${right.light}（${right.lightTip}）", lightCompat))

        // ── 4. 适宜温度 ──
        val tempCompat = tempCompatible(left.temp, right.temp)
        /**
         * Compatible when the two parsed ranges overlap at all.
         */
        score -= if (tempCompat) 0 else 15
        rows.add(ComparisonRow("适宜温度", left.temp, right.temp, tempCompat))

        // ── 5. 花期 ──
        val sameBloom = left.bloomSeason == right.bloomSeason
        rows.add(ComparisonRow("花期表现", left.bloomSeason, right.bloomSeason, sameBloom))

        // ── 6. 浇水节奏 ──
        val waterSame = waterLevel(left.water) == waterLevel(right.water)
        /**
         * Watering needs an exact level match, unlike light.
         */
        score -= if (waterSame) 0 else 20
        rows.add(ComparisonRow("浇水节奏", left.water, right.water, waterSame))

        // ── 7. 施肥策略（始终视为可兼容） ──
        rows.add(ComparisonRow("施肥策略", left.fertilize, right.fertilize, true))

        // ── 8. 土壤基质 ──
        val soilSame = left.soil == right.soil
        rows.add(ComparisonRow("土壤基质", left.soil, right.soil, soilSame))

        // ── 9. 毒性兼容 ──
        val petSafe = !left.petToxic && !right.petToxic
        /**
         * The deduction applies if either plant is toxic, and it is not doubled when both are.
         */
        score -= if (petSafe) 0 else 5
        rows.add(ComparisonRow("宠物安全",
            if (left.petToxic) "⚠ 对宠物有毒" else "✓ 宠物安全",
            if (right.petToxic) "⚠ 对宠物有毒" else "✓ 宠物安全",
            petSafe))

        score = score.coerceIn(20, 100)

        // ── 组合养护建议 ──
        val (title, advice) = buildAdvice(left, right, lightCompat, waterSame, tempCompat, score)

        return CompareReport(
            left = left,
            right = right,
            rows = rows,
            coCultivationTitle = title,
            coCultivationAdvice = advice,
            compatibilityScore = score
        )
    }

    private fun buildAdvice(
        left: PlantWikiEntry,
        right: PlantWikiEntry,
        lightOk: Boolean,
        waterOk: Boolean,
        tempOk: Boolean,
        score: Int
    ): Pair<String, String> {
        // The warning begins with a space because it is appended directly after the advice
        // sentence.
        val petWarning = if (left.petToxic || right.petToxic) {
            val toxicNames = listOfNotNull(
                if (left.petToxic) left.name else null,
                if (right.petToxic) right.name else null
            ).joinToString("、")
            " 注意：${toxicNames}对猫狗有毒性风险，请放置于宠物无法啃咬处。"
        } else " 两者均对常见家庭宠物友好。"

        // Branch order matters. The second branch is reached only when watering alone differs, and
        // any light or temperature mismatch falls to the last branch regardless of watering.
        return when {
            lightOk && waterOk && tempOk -> Pair(
                "适宜同区/同盆组合养护（契合度 ${score}%）",
                "${left.name}与${right.name}在光照、浇水频率和温度区间高度一致，可摆放在同一阳台或窗台区域统一照料。$petWarning"
            )
            lightOk && tempOk -> Pair(
                "可同区邻近摆放，建议分盆控水（契合度 ${score}%）",
                "${left.name}（${left.water}）与${right.name}（${right.water}）耐水节奏存在差异，建议独立分盆使用不同颗粒比例配土，避免同盆积水或干旱。$petWarning"
            )
            else -> Pair(
                "建议分区独立养护（契合度 ${score}%）",
                "${left.name}偏${left.light}（${left.temp}），${right.name}偏${right.light}（${right.temp}），光照或温差需求反差明显，分开摆放更利于双方健康生长。$petWarning"
            )
        }
    }

    // ── 码值转换 ──
    private fun lightLevel(light: String): Int = when {
        // The first matching keyword wins, so text containing several keywords gets the highest
        // level checked first.
        light.contains("全日照") -> 3
        light.contains("半日照") || light.contains("明亮") -> 2
        light.contains("散射") -> 1
        else -> 0
    }

    private fun waterLevel(water: String): Int = when {
        // Dry keywords are checked before moist ones, so text containing both maps to 0.
        water.contains("干透") || water.contains("旱") || water.contains("半月") || water.contains("月浇") -> 0
        water.contains("湿润") || water.contains("勤浇") || water.contains("微湿") -> 2
        else -> 1
    }

    private fun tempCompatible(t1: String, t2: String): Boolean {
        val (min1, max1) = parseTempRange(t1)
        val (min2, max2) = parseTempRange(t2)
        // This is a closed-interval overlap test. For example, 15–25 and 25–35 share 25, so they
        // are compatible.
        return min1 <= max2 && min2 <= max1
    }

    // 取前两个数字作为温度区间，解析失败时默认 10–30
    private fun parseTempRange(raw: String): Pair<Int, Int> {
        // For example, "15~28℃" and "15-28℃" yield (15, 28): a minus sign right after a digit is
        // the range's hyphen. Text with fewer than two numbers falls back to the 10–30 default.
        val nums = Regex("(?<!\\d)-?\\d+").findAll(raw).mapNotNull { it.value.toIntOrNull() }.toList()
        return if (nums.size >= 2) Pair(nums[0], nums[1]) else Pair(10, 30)
    }
}
