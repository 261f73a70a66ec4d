package com.example.androidemptyproject

import com.example.androidemptyproject.data.BaodianOfflineFallback
import com.example.androidemptyproject.data.PlantWikiRepository
import com.example.androidemptyproject.data.RegionClimate
import com.example.androidemptyproject.data.SolarTermTips
import com.example.androidemptyproject.domain.WikiCompareAdvisor
import com.example.androidemptyproject.util.ArticleBookmarkStore
import com.example.androidemptyproject.util.ExpertSyncStore
import com.example.androidemptyproject.util.FeaturePrefs
import com.example.androidemptyproject.util.MMKVStore
import com.example.androidemptyproject.util.PlantTagPrefs
import com.example.androidemptyproject.util.WikiBookmarkStore
import com.tencent.mmkv.MMKV
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HelpersTest : AppTest() {
    private val wiki by lazy { PlantWikiRepository(app) }

    @Test
    fun wikiSearchByTextAndEachFilter() {
        assertTrue(wiki.all().size >= 16)
        assertEquals(listOf("guibeizhu"), wiki.search("龟背").map { it.id })
        assertEquals(listOf("lvluo"), wiki.search("黄金葛").map { it.id })
        assertTrue(wiki.search("", typeFilter = "多肉").all { it.type == "多肉" })
        assertEquals(listOf("zhizi", "tiexianlian"), wiki.search("", difficultyFilter = "较难").map { it.id })
        assertTrue(wiki.search("", lightFilter = "sun").all { it.light.contains("全日照") })
        assertTrue(wiki.search("", lightFilter = "shade").map { it.id }.containsAll(listOf("lvluo", "hupilan", "diaolan")))
        assertTrue(wiki.search("", petSafeOnly = true).none { it.petToxic })
        val hardy = wiki.search("", coldHardyOnly = true).map { it.id }
        assertTrue("tiexianlian" in hardy && "yueji" in hardy && "lvluo" !in hardy)
        assertEquals(emptyList<String>(), wiki.search("不存在的植物").map { it.id })
    }

    @Test
    fun isColdHardyReadsTheMinimumTemperature() {
        val e = wiki.byId("lvluo")!!
        fun hardy(temp: String) = PlantWikiRepository.isColdHardy(e.copy(temp = temp))
        assertEquals(listOf(true, true, true, false, false), listOf("-5 - 30℃", "12 - 28℃", "10-25℃", "13 - 30℃", "约二十度").map(::hardy))
    }

    @Test
    fun compareReadsAHyphenatedTemperatureRange() {
        val e = wiki.byId("lvluo")!!
        val report = WikiCompareAdvisor.compare(e.copy(temp = "10-25℃"), e.copy(temp = "20-30℃"))
        assertTrue(report.rows.single { it.dimension == "适宜温度" }.sameOrCompatible)
    }

    @Test
    fun offlineFallbackMapsIdsToWikiEntries() {
        val fallback = BaodianOfflineFallback(app)
        val all = wiki.all()
        val wikiCats = fallback.categories("wiki")
        assertEquals(12, wikiCats.size)
        assertEquals(90_000 + all.indexOfFirst { it.id == "hupilan" }, wikiCats.first { it.name == "虎皮兰" }.id)
        assertEquals("succulent", wikiCats.first { it.name == "虎皮兰" }.parentTypeValue)
        assertEquals("orchid", fallback.categories("care").first { it.name == "君子兰" }.parentTypeValue)
        val one = fallback.articles(categoryId = 90_003).items.single()
        assertEquals(95_003 to all[3].name, one.id to one.title)
        assertEquals(all[3].name, fallback.article(95_003)!!.title)
        assertEquals(all[4].name to 5, fallback.article(5)!!.let { it.title to it.id })
        assertEquals(listOf(3), fallback.calendar("veg_calendar", 3, null).map { it.month })
    }

    @Test
    fun bookmarkStoresToggleAndPersist() {
        assertTrue(WikiBookmarkStore.toggle("lvluo"))
        assertTrue(ArticleBookmarkStore.toggle(95_001))
        MMKV.initialize(app)
        assertTrue(WikiBookmarkStore.isBookmarked("lvluo") && ArticleBookmarkStore.isBookmarked(95_001))
        assertEquals(listOf(95_001), ArticleBookmarkStore.bookmarkedIds())
        assertFalse(WikiBookmarkStore.toggle("lvluo"))
        assertEquals(emptyList<String>(), WikiBookmarkStore.bookmarkedIds())
    }

    @Test
    fun customTagsAddAndRemove() {
        PlantTagPrefs.addCustomTag("  窗台 ")
        PlantTagPrefs.addCustomTag("窗台")
        PlantTagPrefs.addCustomTag("开花")
        assertEquals(listOf("窗台", "开花"), PlantTagPrefs.getCustomTags())
        assertEquals(1, PlantTagPrefs.allSelectableTags().count { it == "开花" })
        assertTrue("窗台" in PlantTagPrefs.allSelectableTags())
        PlantTagPrefs.removeCustomTag("窗台")
        assertFalse("窗台" in PlantTagPrefs.allSelectableTags())
    }

    @Test
    fun solarTermOfAFixedDateAndRegionInfo() {
        fun on(m: Int, d: Int) = SolarTermTips.currentTerm(Calendar.getInstance().apply { set(2026, m - 1, d) })
        assertEquals(listOf("大雪", "冬至", "春分", "惊蛰", "冬至"), listOf(on(12, 17), on(1, 3), on(3, 20), on(3, 19), on(12, 31)).map { it.name })
        assertEquals("春季花园养护", SolarTermTips.subtitleForFlower(on(4, 1)))
        assertEquals("冬季菜畦农事", SolarTermTips.subtitleForVeg(on(1, 3)))
        assertTrue("华北" in RegionClimate.orderedRegions)
        assertTrue(RegionClimate.info("华北")!!.provinces.contains("北京"))
        assertNull(RegionClimate.info("火星"))
    }

    @Test
    fun checkInStreakRules() {
        fun key(daysAgo: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -daysAgo) }
            .let { "${it.get(Calendar.YEAR)}-${it.get(Calendar.DAY_OF_YEAR)}" }
        MMKVStore.putString("last_checkin_day", key(1))
        MMKVStore.putInt("checkin_streak", 4)
        assertEquals(5, FeaturePrefs.performCheckIn())
        assertEquals(5, FeaturePrefs.performCheckIn())
        assertTrue(FeaturePrefs.recentCheckInStatus().last().let { it.isToday && it.checked })
        MMKVStore.putString("last_checkin_day", key(3))
        assertEquals(1, FeaturePrefs.performCheckIn())
    }

    @Test
    fun compareSlotsRotate() {
        assertEquals("a" to null, ExpertSyncStore.addCompareCandidate("a"))
        assertEquals("a" to null, ExpertSyncStore.addCompareCandidate("a"))
        assertEquals("a" to "b", ExpertSyncStore.addCompareCandidate("b"))
        assertEquals("b" to "c", ExpertSyncStore.addCompareCandidate("c"))
        assertEquals("b" to "c", ExpertSyncStore.addCompareCandidate("c"))
        assertEquals(Pair<String?, String?>("b", "c"), ExpertSyncStore.getCompareSelection())
    }
}
