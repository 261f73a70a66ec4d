/*
 * The 24 solar terms with their usual start dates and a flower-garden and a vegetable-plot tip for
 * each. currentTerm picks the term in force on a given day: the last one whose start date has been
 * reached, or 冬至 for the first days of January.
 */
package com.example.androidemptyproject.data

import java.util.Calendar

object SolarTermTips {
    data class Term(
        val name: String,
        val month: Int,
        val day: Int,
        val flowerQuote: String,
        val vegQuote: String,
    )

    /** In calendar order from 小寒; the index also gives the season. */
    private val terms = listOf(
        Term("小寒", 1, 5, "室内花卉远离暖气出风口，蟹爪兰、君子兰正当花期。", "阳台菜畦覆膜保温，葱类少浇水防冻。"),
        Term("大寒", 1, 20, "年宵花蝴蝶兰忌冷水，水苔干透再浸盆。", "室内育苗准备基质，生菜可在窗台播种。"),
        Term("立春", 2, 4, "气温回升前勿急换盆，月季开始修剪整形。", "番茄、罗勒室内催芽，注意夜间保温。"),
        Term("雨水", 2, 19, "湿度渐增，多肉控水防黑腐。", "育苗盘保持湿润，幼苗见光防徒长。"),
        Term("惊蛰", 3, 5, "虫卵苏醒，月季喷一次预防药。", "翻土晒土，草莓清理老叶准备开花。"),
        Term("春分", 3, 20, "换盆好时节，绿萝、龟背竹可分株。", "番茄苗移栽大盆，搭好支架。"),
        Term("清明", 4, 4, "绣球、月季现蕾，补充磷钾肥。", "播种生菜、薄荷，扦插迷迭香。"),
        Term("谷雨", 4, 20, "雨水多，盆花注意排水防烂根。", "番茄打侧枝，罗勒摘心促分枝。"),
        Term("立夏", 5, 5, "茉莉、栀子进入花期，保持盆土微湿。", "小番茄开花坐果，叶面补钾。"),
        Term("小满", 5, 21, "栀子补铁防黄化，绣球勤浇水。", "采收头茬生菜，及时补种。"),
        Term("芒种", 6, 5, "梅雨季通风防霉，白粉病早防治。", "草莓剪匍匐茎，罗勒换盆。"),
        Term("夏至", 6, 21, "正午遮阴，绣球、铁线莲避暴晒。", "番茄早晚浇水，防裂果。"),
        Term("小暑", 7, 7, "多肉玉露进入休眠，断肥控水。", "高温停肥，薄荷勤剪嫩尖。"),
        Term("大暑", 7, 22, "三角梅、太阳花迎来盛花期。", "葱类分株，菜畦覆遮阳网。"),
        Term("立秋", 8, 7, "暑气未消，仍需遮阴通风。", "秋播生菜准备育苗。"),
        Term("处暑", 8, 23, "早晚转凉，月季恢复施肥。", "草莓苗定植，翻新盆土。"),
        Term("白露", 9, 7, "昼夜温差大，长寿花、蟹爪兰孕蕾。", "秋茬罗勒采收，生菜移栽。"),
        Term("秋分", 9, 23, "君子兰、蝴蝶兰秋季换盆。", "葱类播种，草莓追肥。"),
        Term("寒露", 10, 8, "不耐寒植物准备入室。", "生菜勤采收，减少浇水。"),
        Term("霜降", 10, 23, "绿萝、龟背竹移到室内明亮处。", "菜畦覆盖稻草防霜。"),
        Term("立冬", 11, 7, "减少浇水，停施氮肥。", "温室生菜继续采收，葱类越冬。"),
        Term("小雪", 11, 22, "室内开窗通风，防红蜘蛛。", "阳台菜畦覆膜，选晴天浇水。"),
        Term("大雪", 12, 7, "蟹爪兰、长寿花催花，增加光照。", "冬储葱类，室内水培生菜。"),
        Term("冬至", 12, 21, "花卉多晒太阳，浇水用常温水。", "规划来年种植，准备种子与基质。"),
    )

    fun currentTerm(day: Calendar = Calendar.getInstance()): Term {
        val month = day.get(Calendar.MONTH) + 1
        val date = day.get(Calendar.DAY_OF_MONTH)
        return terms.lastOrNull { month > it.month || (month == it.month && date >= it.day) } ?: terms.last()
    }

    fun subtitleForFlower(term: Term): String = "${season(term)}季花园养护"

    fun subtitleForVeg(term: Term): String = "${season(term)}季菜畦农事"

    private fun season(term: Term): String = when (terms.indexOf(term)) {
        in 2..7 -> "春"
        in 8..13 -> "夏"
        in 14..19 -> "秋"
        else -> "冬"
    }
}
