/*
 * Scores seven built-in candidate causes of plant trouble from four answered questions and turns
 * the best three into whole percentages, a risk level, an isolation period, a checklist and a
 * one-line summary. diagnose drives the whole path: it seeds a score for every candidate, adds
 * fixed weights per dimension through add, ranks and normalizes, then passes the top candidate to
 * computeRiskLevel and buildChecklist. The candidate table is read-only and no state survives
 * between calls, so calls may come in any order. The JSON helpers round-trip the cause and
 * checklist lists through one shared Gson and give an empty list for blank or unreadable input.
 */
package com.example.androidemptyproject.domain

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.math.roundToInt

/**
 * 植株病虫害/生理病候选诊断引擎。
 *
 * 设计
 * - 候选库内置 7 种常见原因（涝水烂根 / 缺铁黄化 / 真菌黑斑 / 白粉病 /
 *   红蜘蛛虫害 / 徒长落蕾 / 干燥灼伤）。
 * - 通过症状部位 + 症状类型 + 浇水频率 + 环境条件打分，输出 TOP3 候选。
 * - 概率为多因子贡献后的归一化值，由首位补齐保证总和为 100。
 * - 风险等级与隔离天数规则化（首要原因基础风险 + 高湿环境 + 频繁浇水且根部/软腐症状）。
 * - 给出当前最高概率方向的检查清单。
 *
 * 该引擎不调用任何网络，纯本地计算，离线可用。
 */
object PlantDiagnosisEngine {

    /**
     * The label of the part, together with the symptom label, is written into the summary text.
     */
    enum class SymptomPart(val label: String) {
        LEAF("叶片"),
        STEM("茎干"),
        ROOT("根部"),
        BUD("花蕾")
    }

    enum class SymptomType(val label: String) {
        YELLOW_SCORCH("黄叶焦边"),
        SOFT_ROT_BLACK("软腐黑斑"),
        POWDERY_MOLD("白粉霉斑"),
        LEGGY_BUD_DROP("徒长落蕾"),
        PEST_CHEWING("虫害啃食")
    }

    enum class WateringFreq(val label: String) {
        FREQUENT("偏频繁(1-2天)"),
        MODERATE("适中(3-5天)"),
        SPARSE("偏少(7天以上)")
    }

    enum class EnvironmentCondition(val label: String) {
        GOOD_VENT_SUN("通风良好·光照充足"),
        AVG_SCATTERED("通风一般·散射光"),
        HUMID_STUFFY_DARK("闷热潮湿·通风差")
    }

    /**
     * The label is the text placed in the summary; the level is chosen only by computeRiskLevel.
     */
    enum class RiskLevel(val code: String, val label: String) {
        LOW("low", "低风险"),
        MEDIUM("medium", "中风险"),
        HIGH("high", "高风险")
    }

    /**
     * A blank plantName is allowed; the summary then uses a generic name instead.
     */
    data class DiagnosisInput(
        val plantName: String,
        val part: SymptomPart,
        val symptom: SymptomType,
        val wateringFreq: WateringFreq,
        val environment: EnvironmentCondition
    )

    /**
     * probabilityPercent is the normalized share among the top three, so the three values of one
     * result add to 100.
     */
    data class DiagnosisCause(
        val name: String,
        val probabilityPercent: Int,
        val reason: String,
        val actionHint: String
    )

    /**
     * buildChecklist always creates steps with done set to false.
     */
    data class ChecklistStep(
        val label: String,
        val done: Boolean = false
    )

    data class DiagnosisResult(
        val topCauses: List<DiagnosisCause>,
        val riskLevel: RiskLevel,
        val isolationDays: Int,
        val checklist: List<ChecklistStep>,
        val summary: String
    )

    /** 候选库：每条记录一份「常见成因 + 默认处理建议 + 默认基础风险」。 */
    private data class CandidateRule(
        val id: String,
        val name: String,
        val reason: String,
        val actionHint: String,
        val contagious: Boolean,
        val baseSeverity: Int
    )

    /**
     * The ids here must match the keys used in diagnose and the branches of buildChecklist. List
     * order also breaks ties, because the stable sortedByDescending keeps equal scores in this
     * order.
     */
    private val candidates = listOf(
        CandidateRule(
            id = "root_rot",
            name = "浇水过频 / 积水沤根",
            reason = "盆土长期高湿缺氧导致毛细根褐变腐烂，养分水分无法上行。",
            actionHint = "立即停水脱盆检查烂根，修剪发黑根系后换高透气颗粒基质。",
            contagious = false,
            baseSeverity = 3
        ),
        CandidateRule(
            id = "iron_chlorosis",
            name = "缺铁黄化 / 肥害或盐碱焦边",
            reason = "土壤偏碱或施肥浓度偏高，造成铁吸收受阻或根尖渗透压失衡。",
            actionHint = "用清水大水淋洗盆土稀释盐分，喜酸花卉补充 1:1000 螯合铁。",
            contagious = false,
            baseSeverity = 2
        ),
        CandidateRule(
            id = "black_spot_rot",
            name = "真菌黑斑 / 细菌性软腐病",
            reason = "高温高湿、叶片积水与通风不良易诱发叶斑及茎基腐病原菌扩散。",
            actionHint = "剪除病斑组织并焚毁/丢弃，避免叶面喷水，全株喷施代森锰锌或恶霉灵。",
            contagious = true,
            baseSeverity = 3
        ),
        CandidateRule(
            id = "powdery_mildew",
            name = "白粉病 / 灰霉菌感染",
            reason = "昼夜温差大且空气不流通时，孢子在嫩叶与花蕾表面形成白粉/灰霉层。",
            actionHint = "立即隔离病株并加强对流通风，剪除重病枝叶后喷施翠贝或嘧菌酯。",
            contagious = true,
            baseSeverity = 3
        ),
        CandidateRule(
            id = "pest_infestation",
            name = "红蜘蛛 / 蚜虫 / 介壳虫害",
            reason = "干燥闷热或新梢幼嫩期易滋生刺吸式口器害虫，造成叶片失绿、缺刻或黏露。",
            actionHint = "用湿布擦除虫体并用高压细水流冲洗叶背，针对虫类喷施阿维菌素或噻虫嗪。",
            contagious = true,
            baseSeverity = 2
        ),
        CandidateRule(
            id = "light_imbalance",
            name = "光照不足徒长 / 水肥失衡落蕾",
            reason = "光照强度不够导致节间拉长抗性下降，或孕蕾期氮肥/大水波动引发落蕾。",
            actionHint = "移至明亮散射或全日照窗台，控氮增施 1:1200 磷酸二氢钾。",
            contagious = false,
            baseSeverity = 1
        ),
        CandidateRule(
            id = "drought_scorch",
            name = "盆土过干 / 空气干燥生理萎蔫",
            reason = "浇水间隔过长或环境干燥导致蒸腾失水，叶缘率先焦枯失水。",
            actionHint = "采用浸盆法缓慢浇透盆土，适度向周边空气喷雾保湿并避开直吹风口。",
            contagious = false,
            baseSeverity = 1
        )
    )

    /**
     * 综合打分生成 TOP3 候选诊断。
     * 每个候选维度独立加权，归一化为百分比，TOP3 总和补齐为 100%。
     */
    fun diagnose(input: DiagnosisInput): DiagnosisResult {
        // Scores are keyed by candidate id. Every candidate starts at 5, so none is zero and the
        // total used for percentages is at least 15.
        val scores = mutableMapOf<String, Int>()
        candidates.forEach { scores[it.id] = 5 }

        // 维度 1：症状部位加权
        when (input.part) {
            SymptomPart.LEAF -> {
                add(scores, "iron_chlorosis", 14)
                add(scores, "black_spot_rot", 12)
                add(scores, "pest_infestation", 12)
            }
            SymptomPart.STEM -> {
                add(scores, "black_spot_rot", 18)
                add(scores, "light_imbalance", 12)
                add(scores, "root_rot", 10)
            }
            SymptomPart.ROOT -> {
                add(scores, "root_rot", 28)
                add(scores, "black_spot_rot", 14)
                add(scores, "drought_scorch", 10)
            }
            SymptomPart.BUD -> {
                add(scores, "light_imbalance", 20)
                add(scores, "powdery_mildew", 14)
                add(scores, "pest_infestation", 10)
            }
        }

        // 维度 2：症状类型加权（最强信号）
        when (input.symptom) {
            // Symptom weights are the largest single boosts, from 34 to 44, so the symptom usually
            // decides the first place.
            SymptomType.YELLOW_SCORCH -> {
                add(scores, "iron_chlorosis", 34)
                add(scores, "root_rot", 20)
                add(scores, "drought_scorch", 18)
            }
            SymptomType.SOFT_ROT_BLACK -> {
                add(scores, "black_spot_rot", 36)
                add(scores, "root_rot", 26)
            }
            SymptomType.POWDERY_MOLD -> {
                add(scores, "powdery_mildew", 42)
                add(scores, "black_spot_rot", 14)
            }
            SymptomType.LEGGY_BUD_DROP -> {
                add(scores, "light_imbalance", 38)
                add(scores, "root_rot", 12)
                add(scores, "drought_scorch", 10)
            }
            SymptomType.PEST_CHEWING -> {
                add(scores, "pest_infestation", 44)
                add(scores, "powdery_mildew", 8)
            }
        }

        // 维度 3：浇水频率
        when (input.wateringFreq) {
            WateringFreq.FREQUENT -> {
                add(scores, "root_rot", 24)
                add(scores, "black_spot_rot", 14)
                add(scores, "iron_chlorosis", 6)
            }
            WateringFreq.MODERATE -> {
                add(scores, "iron_chlorosis", 10)
                add(scores, "pest_infestation", 10)
                add(scores, "light_imbalance", 8)
            }
            WateringFreq.SPARSE -> {
                add(scores, "drought_scorch", 30)
                add(scores, "pest_infestation", 14)
                add(scores, "iron_chlorosis", 6)
            }
        }

        // 维度 4：环境条件
        when (input.environment) {
            EnvironmentCondition.GOOD_VENT_SUN -> {
                add(scores, "drought_scorch", 14)
                add(scores, "iron_chlorosis", 10)
            }
            EnvironmentCondition.AVG_SCATTERED -> {
                add(scores, "light_imbalance", 12)
                add(scores, "pest_infestation", 8)
            }
            EnvironmentCondition.HUMID_STUFFY_DARK -> {
                add(scores, "powdery_mildew", 20)
                add(scores, "black_spot_rot", 20)
                add(scores, "root_rot", 14)
                add(scores, "light_imbalance", 12)
            }
        }

        // 取 TOP3 打分并归一化为百分比（首位补齐差值，总和为 100%）
        val ranked = candidates
            .sortedByDescending { scores[it.id] ?: 0 }
            .take(3)

        // Worked example for LEAF, YELLOW_SCORCH, FREQUENT and HUMID_STUFFY_DARK: root_rot 63,
        // iron_chlorosis 59 and black_spot_rot 51 rank first, giving a total of 173. Each ranked
        // id was seeded above, so the lookups always find a score.
        val totalScore = ranked.sumOf { scores[it.id] ?: 1 }.coerceAtLeast(1)
        val probabilities = ranked.map { rule ->
            (((scores[rule.id] ?: 1) * 100.0) / totalScore).roundToInt()
        }.toMutableList()
        // Rounding can leave the sum off 100. In the example, 36.4, 34.1 and 29.5 round to 36, 34
        // and 29, which sum to 99. diff is 1, so the first share becomes 37. diff can also be
        // negative when rounding overshoots.
        val diff = 100 - probabilities.sum()
        // The first share absorbs the whole correction and is kept at 1 or more.
        if (probabilities.isNotEmpty()) {
            probabilities[0] = (probabilities[0] + diff).coerceAtLeast(1)
        }

        val topCauses = ranked.mapIndexed { index, rule ->
            DiagnosisCause(
                name = rule.name,
                probabilityPercent = probabilities[index],
                reason = rule.reason,
                actionHint = rule.actionHint
            )
        }

        // ranked always holds three rules because the table has seven, so first() has an element.
        val topRule = ranked.first()
        // In the example, the base severity of root_rot is 3 and the humid environment adds 1,
        // giving 4 and therefore HIGH.
        val riskLevel = computeRiskLevel(topRule, input)
        // Contagious top causes double the isolation at the same level. The example gives HIGH
        // with a non-contagious cause, so 7 days. LOW always gives 0.
        val isolationDays = when {
            riskLevel == RiskLevel.HIGH && topRule.contagious -> 14
            riskLevel == RiskLevel.HIGH -> 7
            riskLevel == RiskLevel.MEDIUM && topRule.contagious -> 7
            riskLevel == RiskLevel.MEDIUM -> 3
            else -> 0
        }

        val checklist = buildChecklist(topRule.id)

        // The summary quotes the adjusted first percentage, so it matches topCauses[0].
        val summary = "${input.plantName.ifBlank { "当前植株" }}「${input.part.label}${input.symptom.label}」" +
            "评估为${riskLevel.label}，首要疑因：${topRule.name}（${probabilities.first()}%）"

        return DiagnosisResult(
            topCauses = topCauses,
            riskLevel = riskLevel,
            isolationDays = isolationDays,
            checklist = checklist,
            summary = summary
        )
    }

    /**
     * Severity is the base severity of the top rule, which is 1 to 3, plus at most two bonuses.
     * The result is 4 or 5 for HIGH, 2 or 3 for MEDIUM and 1 for LOW. For example, drought_scorch
     * with base 1 in a humid room reaches 2, which is MEDIUM.
     */
    private fun computeRiskLevel(
        topRule: CandidateRule,
        input: DiagnosisInput
    ): RiskLevel {
        var severity = topRule.baseSeverity
        if (input.environment == EnvironmentCondition.HUMID_STUFFY_DARK) severity += 1
        // The second bonus needs frequent watering together with either a soft-rot symptom or a
        // root part. Frequent watering alone adds nothing.
        if (input.wateringFreq == WateringFreq.FREQUENT &&
            (input.symptom == SymptomType.SOFT_ROT_BLACK || input.part == SymptomPart.ROOT)
        ) severity += 1
        return when {
            severity >= 4 -> RiskLevel.HIGH
            severity >= 2 -> RiskLevel.MEDIUM
            else -> RiskLevel.LOW
        }
    }

    /**
     * Only the top rule gets a checklist. The else branch serves light_imbalance and also any id
     * not listed above.
     */
    private fun buildChecklist(topRuleId: String): List<ChecklistStep> {
        return when (topRuleId) {
            "root_rot" -> listOf(
                "立即停止浇水，将花盆架高垫空底部增强底孔透气",
                "轻敲盆壁脱盆检查根系，剪除发黑腐烂发黏的坏死根",
                "使用 1:1000 多菌灵或恶霉灵溶液浸泡根系 15 分钟晾干",
                "更换含 40% 珍珠岩/火山石的高透气新基质并重新上盆",
                "置于散射通风处缓苗 5~7 天，期间暂不施肥"
            )
            "iron_chlorosis" -> listOf(
                "先检测盆土是否长期浇灌硬水或近期施肥过重",
                "用微温清水缓慢大水浇透盆土 2 次淋洗多余盐分",
                "暂停所有高浓度复合肥，让根系呼吸恢复",
                "按 1:1000~1:1500 配比灌施螯合铁/硫酸亚铁（喜酸花卉）",
                "移至明亮散射光处，观察新抽嫩叶是否恢复翠绿"
            )
            "black_spot_rot" -> listOf(
                "立即隔离病株，避免与健康盆栽叶片接触或共用浇水壶",
                "用酒精消毒后的剪刀剪除全部黑斑及软腐组织",
                "停止叶面喷水保湿，改善环境对流通风",
                "全株正反叶面喷施广谱杀菌剂（如代森锰锌），5 天一次",
                "连续观察 7 天无新病斑扩散后逐步恢复正常养护"
            )
            "powdery_mildew" -> listOf(
                "将植株移至独立通风且光照良好的隔离区",
                "剪除白粉/灰霉密集的老叶及受感染残花",
                "用清水加少量小苏打或专用杀菌剂喷施叶背叶面",
                "减少夜间叶面结露，改为早间沿盆边精准浇水",
                "7 天后复查嫩梢是否清洁无霉斑"
            )
            "pest_infestation" -> listOf(
                "隔离受害植株，排查相邻盆栽叶背是否有虫卵",
                "用湿软布或细水柱冲刷正反叶面清除可见虫体与蛛网",
                "在通风阴凉处喷施对应杀虫/杀螨剂，重点覆盖叶背",
                "适当提高环境湿度（红蜘蛛怕湿）并加强通风",
                "间隔 5~7 天二次补喷以清除新孵化若虫"
            )
            "drought_scorch" -> listOf(
                "剪除已经完全焦枯发脆的边缘老叶减少消耗",
                "采用半浸盆法浸泡 10~15 分钟让干结泥炭充分吸透水",
                "避开空调暖气风口与正午强光直射",
                "在花盆旁放置水盘或适度向周围空气喷雾增湿",
                "缩短浇水间隔并在表土干 2 厘米时及时补水"
            )
            else -> listOf(
                "逐步将植株移至每日至少 4 小时明亮光照位置",
                "剪除过度纤细徒长枝条以集中养分",
                "暂停偏氮肥，改用 1:1200 磷酸二氢钾促花壮枝",
                "保持见干见湿的稳定浇水节奏，避免大旱大涝",
                "每周转动花盆 90° 让株型受光均匀"
            )
        }.map { ChecklistStep(label = it, done = false) }
    }

    /**
     * A key not yet in the map counts as 0 before the delta is added.
     */
    private fun add(map: MutableMap<String, Int>, key: String, delta: Int) {
        map[key] = (map[key] ?: 0) + delta
    }

    /** 把候选列表序列化为存储 JSON。 */
    fun causesToJson(causes: List<DiagnosisCause>): String = gson.toJson(causes)

    /** 反序列化病因列表，异常时回退空列表。 */
    fun causesFromJson(json: String): List<DiagnosisCause> {
        // Blank input returns an empty list before Gson is called.
        if (json.isBlank()) return emptyList()
        // Malformed JSON makes Gson throw, and runCatching turns that into an empty list. A null
        // result from Gson, as for the literal null, also becomes empty.
        return runCatching {
            gson.fromJson<List<DiagnosisCause>>(
                json, object : TypeToken<List<DiagnosisCause>>() {}.type
            ) ?: emptyList()
        }.getOrDefault(emptyList())
    }

    /**
     * Serializes the checklist with its done flags, so ticked steps survive a round trip through
     * checklistFromJson.
     */
    fun checklistToJson(steps: List<ChecklistStep>): String = gson.toJson(steps)

    fun checklistFromJson(json: String): List<ChecklistStep> {
        if (json.isBlank()) return emptyList()
        // Same fallback as causesFromJson: any parse failure or null result gives an empty list.
        return runCatching {
            gson.fromJson<List<ChecklistStep>>(
                json, object : TypeToken<List<ChecklistStep>>() {}.type
            ) ?: emptyList()
        }.getOrDefault(emptyList())
    }

    /**
     * The object is initialized before any of its methods can run, so gson is set before the JSON
     * helpers use it, even though it is declared last.
     */
    private val gson = Gson()
}
