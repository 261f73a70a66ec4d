/*
 * Builds offline module, category, article and calendar data from the plant wiki entries, shaped
 * as the same DTOs the network API returns. Category and article ids are a base constant plus the
 * entry's index in wikiRepo.all(), so an id produced by categories() or articles() maps back to
 * the same entry in articles() or article(). That mapping requires all() to return entries in the
 * same order on every call. Calendar rows come from fixed tables, not from the wiki.
 */
package com.example.androidemptyproject.data

import android.content.Context
import com.example.androidemptyproject.net.api.FlowerArticleDto
import com.example.androidemptyproject.net.api.FlowerArticleListData
import com.example.androidemptyproject.net.api.FlowerCalendarRowDto
import com.example.androidemptyproject.net.api.FlowerCategoryDto
import com.example.androidemptyproject.net.api.FlowerModuleDto
import kotlin.math.abs

/**
 * 宝典本地兜底数据，内容来自 [PlantWikiRepository]。
 */
class BaodianOfflineFallback(private val context: Context) {

    /**
     * Created on first use, so constructing this class does not touch the repository.
     */
    private val wikiRepo by lazy { PlantWikiRepository(context) }

    /**
     * Fixed list of four modules; name and subtitle are identical and sort runs 1 to 4.
     */
    fun modules(): List<FlowerModuleDto> = listOf(
        FlowerModuleDto(code = "wiki", name = "识花卷首", subtitle = "识花卷首", sort = 1),
        FlowerModuleDto(code = "care", name = "照拂手账", subtitle = "照拂手账", sort = 2),
        FlowerModuleDto(code = "flower_calendar", name = "花开月序", subtitle = "花开月序", sort = 3),
        FlowerModuleDto(code = "veg_calendar", name = "菜畦节令", subtitle = "菜畦节令", sort = 4)
    )

    fun categories(moduleCode: String?): List<FlowerCategoryDto> {
        val entries = wikiRepo.all()
        // "wiki" keeps only the first 12 entries; any other code, or null, keeps all of them and
        // is labelled with the care module name.
        return entries.take(if (moduleCode == "wiki") 12 else entries.size)
            .mapIndexed { i, e ->
                FlowerCategoryDto(
                    id = LOCAL_CAT_ID_BASE + i,
                    moduleCode = moduleCode ?: "care",
                    moduleName = if (moduleCode == "wiki") "识花卷首" else "照拂手账",
                    name = e.name,
                    iconEmoji = emojiForType(e.type),
                    coverUrl = null,
                    parentTypeValue = parentTypeKeyFor(e),
                    sort = i
                )
            }
    }

    fun articles(
        moduleCode: String? = null,
        categoryId: Int? = null,
        page: Int = 1,
        pageSize: Int = 30
    ): FlowerArticleListData {
        val entries = wikiRepo.all()
        val list = when {
            // A local category id yields at most one article, the entry at id minus the base, for
            // example 90_003 gives entry 3; an out-of-range id gives an empty list.
            categoryId != null && categoryId >= LOCAL_CAT_ID_BASE ->
                listOfNotNull(entries.getOrNull(categoryId - LOCAL_CAT_ID_BASE))
            moduleCode == "wiki" -> entries.take(16)
            else -> entries
        }
        // indexOfFirst finds the entry's real position, so a single article picked by category
        // still gets id 95_000 plus that position; coerceAtLeast(i) only matters when the id is
        // not found and -1 comes back.
        val mapped = list.mapIndexed { i, e ->
            toArticleDto(entries.indexOfFirst { it.id == e.id }.coerceAtLeast(i), moduleCode ?: "care", e)
        }
        // Example with 40 articles and pageSize 30: page 2 gives from 30 and to 40, ten items;
        // page 3 clamps from to 40 for an empty page; page 0 clamps from to 0.
        val from = ((page - 1) * pageSize).coerceAtLeast(0).coerceAtMost(mapped.size)
        val to = (from + pageSize).coerceAtMost(mapped.size)
        return FlowerArticleListData(
            items = mapped.subList(from, to),
            total = mapped.size,
            page = page,
            pageSize = pageSize
        )
    }

    fun article(id: Int): FlowerArticleDto? {
        val entries = wikiRepo.all()
        val idx = when {
            // Example with 20 entries: id 95_003 gives index 3, id 5 gives index 4, and ids -7, 0
            // or 21 fall to the modulo branch, giving 7, 0 and 1.
            id >= LOCAL_ARTICLE_ID_BASE -> id - LOCAL_ARTICLE_ID_BASE
            id in 1..entries.size -> id - 1
            else -> abs(id) % entries.size.coerceAtLeast(1)
        }
        val e = entries.getOrNull(idx) ?: return null
        // The requested id replaces the computed one so callers get back the id they asked for;
        // categoryId still comes from the resolved index.
        return toArticleDto(idx, "care", e).copy(id = id)
    }

    fun calendar(moduleCode: String, month: Int? = null, regionName: String? = null): List<FlowerCalendarRowDto> {
        // A null or blank region becomes 华北, and the region is only copied into each row.
        val region = regionName?.takeIf { it.isNotBlank() } ?: "华北"
        val all = (1..12).map { buildCalendarRow(moduleCode, region, it) }
        // A month outside 1..12, or null, returns all twelve rows rather than none.
        return if (month != null && month in 1..12) all.filter { it.month == month } else all
    }

    /**
     * Article HTML is assembled from fixed section headings plus the entry's text fields; the
     * alias appears in the heading only when it is not blank.
     */
    private fun toArticleDto(idx: Int, moduleCode: String, e: PlantWikiEntry): FlowerArticleDto {
        val html = buildString {
            append("<h2>").append(e.name)
            if (e.alias.isNotBlank()) append("（").append(e.alias).append("）")
            append("</h2>")
            append("<p>").append(e.intro).append("</p>")
            append("<h3>日常水肥与环境</h3><ul>")
            append("<li><strong>光照要求：</strong>").append(e.light).append(" · ").append(e.lightTip).append("</li>")
            append("<li><strong>浇水节奏：</strong>").append(e.water).append("</li>")
            append("<li><strong>施肥策略：</strong>").append(e.fertilize).append("</li>")
            append("<li><strong>适宜温度：</strong>").append(e.temp).append("</li>")
            append("<li><strong>配土基质：</strong>").append(e.soil).append("</li></ul>")
            append("<h3>修剪、繁殖与病虫防范</h3><ul>")
            append("<li><strong>修剪建议：</strong>").append(e.prune).append("</li>")
            append("<li><strong>繁殖方式：</strong>").append(e.propagate).append("</li>")
            append("<li><strong>常见病虫害：</strong>").append(e.pests).append("</li>")
            append("<li><strong>宠物家庭提示：</strong>")
                .append(if (e.petToxic) "对猫狗可能有刺激或微毒，请置于高处。" else "对常见家庭宠物较为安全。")
                .append("</li></ul>")
        }
        return FlowerArticleDto(
            id = LOCAL_ARTICLE_ID_BASE + idx,
            moduleCode = moduleCode,
            moduleName = if (moduleCode == "wiki") "识花卷首" else "照拂手账",
            categoryId = LOCAL_CAT_ID_BASE + idx,
            title = e.name,
            subtitle = e.name + "养护全解：" + e.light + " · " + e.difficulty,
            summary = e.intro,
            coverUrl = null,
            viewCount = 320 + idx * 27,
            likeCount = 48 + idx * 5,
            contentHtml = html,
            sort = idx
        )
    }

    /**
     * Months are paired, so 1 and 2 share one row's content; 11 and 12 fall to the else branch.
     * Any code other than veg_calendar gets the flower table.
     */
    private fun buildCalendarRow(moduleCode: String, region: String, month: Int): FlowerCalendarRowDto {
        return when {
            moduleCode == "veg_calendar" -> when (month) {
                1, 2 -> FlowerCalendarRowDto(month, moduleCode, region, month,
                    "奶油生菜、小番茄(室内育苗)", "葱类", "—", "—", "冬储葱类")
                3, 4 -> FlowerCalendarRowDto(month, moduleCode, region, month,
                    "小番茄、罗勒、奶油生菜", "薄荷、迷迭香", "薄荷、迷迭香", "小番茄定植", "头茬生菜")
                5, 6 -> FlowerCalendarRowDto(month, moduleCode, region, month,
                    "罗勒、奶油生菜(遮阴)", "阳台草莓(清理匍匐茎)", "迷迭香、百里香", "罗勒换盆", "小番茄、薄荷")
                7, 8 -> FlowerCalendarRowDto(month, moduleCode, region, month,
                    "耐热生菜、罗勒", "葱类分株", "百里香", "—", "小番茄、罗勒")
                9, 10 -> FlowerCalendarRowDto(month, moduleCode, region, month,
                    "奶油生菜", "阳台草莓、葱类", "迷迭香", "草莓定植", "秋茬罗勒")
                else -> FlowerCalendarRowDto(month, moduleCode, region, month,
                    "温室生菜", "葱类", "—", "入室保温", "阳台草莓、奶油生菜")
            }
            else -> when (month) {
                1, 2 -> FlowerCalendarRowDto(month, moduleCode, region, month,
                    "矮牵牛(温室播种)", "君子兰、蝴蝶兰、蟹爪兰", "长寿花、绿萝", "—", "冬春花期赏花")
                3, 4 -> FlowerCalendarRowDto(month, moduleCode, region, month,
                    "太阳花、矮牵牛", "月季、绣球、铁线莲", "绿萝、吊兰、三角梅",
                    "龟背竹、发财树换盆", "春季赏花")
                5, 6 -> FlowerCalendarRowDto(month, moduleCode, region, month,
                    "太阳花", "茉莉、栀子、蓝雪花", "茉莉、绣球", "吊兰分株",
                    "栀子、绣球初夏绽放")
                7, 8 -> FlowerCalendarRowDto(month, moduleCode, region, month,
                    "—", "三角梅、蓝雪花", "长寿花", "多肉玉露控水度夏",
                    "茉莉、太阳花")
                9, 10 -> FlowerCalendarRowDto(month, moduleCode, region, month,
                    "矮牵牛(秋播)", "长寿花、蟹爪兰", "月季、蓝雪花",
                    "君子兰、蝴蝶兰秋换盆", "三角梅、秋月季")
                else -> FlowerCalendarRowDto(month, moduleCode, region, month,
                    "室内防寒催花", "蟹爪兰、长寿花", "富贵竹、绿萝水插",
                    "不耐寒植物入室", "蟹爪兰、长寿花")
            }
        }
    }

    /**
     * Order decides overlaps: a name containing 兰 becomes orchid before the 观叶 check, and 香草
     * returns perennial before the 一年生 check is reached.
     */
    private fun parentTypeKeyFor(e: PlantWikiEntry): String = when {
        e.type == "多肉" -> "succulent"
        e.type == "蔬果" -> "vegetable"
        e.name.contains("兰") -> "orchid"
        e.type == "观叶" -> "foliage"
        e.type == "香草" -> "perennial"
        e.cycle == "一年生" -> "annual"
        e.name in setOf("月季", "茉莉", "栀子", "绣球", "三角梅", "蓝雪花", "铁线莲") -> "woody"
        else -> "perennial"
    }

    /**
     * Unknown or empty types fall back to the potted-plant emoji.
     */
    private fun emojiForType(type: String) = when (type) {
        "多肉" -> "🌵"
        "开花" -> "🌸"
        "蔬果" -> "🍅"
        "观叶" -> "🌿"
        "香草" -> "🌱"
        else -> "🪴"
    }

    /**
     * The two bases are 5_000 apart, so a collision-free id split holds only while there are fewer
     * than 5_000 entries.
     */
    companion object {
        const val LOCAL_CAT_ID_BASE = 90_000
        const val LOCAL_ARTICLE_ID_BASE = 95_000
    }
}
