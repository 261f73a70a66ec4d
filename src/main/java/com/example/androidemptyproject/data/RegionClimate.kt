/*
 * The climate regions that the sowing calendars are written for, in display order, with each
 * region's provinces and climate summary.
 */
package com.example.androidemptyproject.data

object RegionClimate {
    data class Info(
        val emoji: String,
        val provinces: String,
        val climate: String,
    )

    private val regions = linkedMapOf(
        "华北" to Info("🌾", "北京 · 天津 · 河北 · 山西 · 山东", "温带季风气候：冬季寒冷干燥，夏季高温多雨，春秋短促"),
        "东北" to Info("❄️", "黑龙江 · 吉林 · 辽宁", "寒温带气候：冬季漫长严寒，无霜期短，夏季凉爽"),
        "华东" to Info("🌊", "上海 · 江苏 · 浙江 · 安徽 · 江西 · 福建", "亚热带季风气候：四季分明，梅雨季湿热"),
        "华中" to Info("🌿", "河南 · 湖北 · 湖南", "过渡性气候：夏季炎热，冬季湿冷"),
        "华南" to Info("🌴", "广东 · 广西 · 海南", "热带、亚热带气候：终年温暖，夏长无冬"),
        "西南" to Info("⛰️", "四川 · 重庆 · 贵州 · 云南 · 西藏", "立体气候：盆地湿润多云，高原光照强、昼夜温差大"),
        "西北" to Info("🏜️", "陕西 · 甘肃 · 青海 · 宁夏 · 新疆", "温带大陆性气候：干旱少雨，日照充足，温差大"),
    )

    val orderedRegions: List<String> = regions.keys.toList()

    fun info(region: String): Info? = regions[region]
}
