/*
 * Exercises MainActivity's home, category, plants, bookmark and mine tabs under Robolectric
 * against the seeded garden. Each test starts from main(), which drops the onboarding start and
 * waits for the seed data. It then clicks views and checks list counts, shown texts, toasts and
 * the next activity started. baodian() and rows() are the shared steps for reaching the module
 * tiles and reading list sizes.
 */
package com.example.androidemptyproject

import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import com.example.androidemptyproject.ui.baodian.BaodianPlantListActivity
import com.example.androidemptyproject.ui.baodian.CalendarMonthActivity
import com.example.androidemptyproject.ui.article.ArticleDetailActivity
import com.example.androidemptyproject.ui.diary.DiaryDetailActivity
import com.example.androidemptyproject.ui.expert.DiagnosisCaseDetailActivity
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.ui.mine.MessagesActivity
import com.example.androidemptyproject.ui.mine.MineSettingsActivity
import com.example.androidemptyproject.ui.plant.AddPlantActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import com.example.androidemptyproject.ui.diary.WriteDiaryActivity
import com.example.androidemptyproject.ui.expert.PlantDiagnosisActivity
import com.example.androidemptyproject.util.FeaturePrefs
import org.robolectric.Shadows.shadowOf
import java.io.File

class TabsTest : AppTest() {

    private fun main(): MainActivity = launch(MainActivity::class.java).also {
        // Taking the onboarding intent off the shadow's queue here means later next(...) checks
        // only see activities the test itself starts.
        shadowOf(it).nextStartedActivity // the first-start onboarding
        awaitSeeded()
    }

    private fun baodian(main: MainActivity): LinearLayout {
        // The wait ends once module_row holds exactly four tiles; the module lookup in the
        // category test indexes children 0 until 4 on that count.
        main.findViewById<View>(R.id.tab_category).click()
        return main.findViewById<LinearLayout>(R.id.module_row).also { row -> waitFor("modules") { row.childCount == 4 } }
    }

    /**
     * An unbound list counts as zero rows, so a waitFor on a count keeps polling instead of
     * throwing before the adapter is set.
     */
    private fun rows(rv: RecyclerView) = rv.adapter?.itemCount ?: 0

    @Test
    fun homeBindsTheSeededGardenAndOpensItsRows() {
        val main = main()
        val home = main.findViewById<View>(R.id.swipe)
        // The summary line encodes the seeded totals: 3 plants, of which 2 are healthy, 0 dormant
        // and 1 needs attention, plus one case awaiting follow-up.
        waitFor("seeded home") { texts(home).containsAll(listOf("共 3 盆 · 健康 2 · 休眠 0 · 待关注 1", "待复诊病历 1 份", "初冬温室养护巡检小记")) }
        main.findViewById<View>(R.id.card_attention_alert).click()
        next(main, DiagnosisCaseDetailActivity::class.java)

        item(main.findViewById(R.id.rv_feed), 0).click()
        val diary = next(main, DiaryDetailActivity::class.java)
        waitFor("diary") { diary.findViewById<TextView>(R.id.tv_title).text == "初冬温室养护巡检小记" }

        // The guides chip lists the server's care articles.
        (main.findViewById<LinearLayout>(R.id.sub_tab_row).getChildAt(1)).click()
        val feed = main.findViewById<RecyclerView>(R.id.rv_feed)
        // The second chip swaps rv_feed's content to the server's eight care articles.
        waitFor("articles") { rows(feed) == 8 }
        item(feed, 0).click()
        next(main, ArticleDetailActivity::class.java)
        // Back on the notes chip before the guides reply, the notes stay listed.
        val chips = main.findViewById<LinearLayout>(R.id.sub_tab_row)
        chips.getChildAt(1).performClick()
        chips.getChildAt(0).performClick()
        settle()
        // One row is the single seeded note; a guides reply landing after the switch back would
        // have replaced it.
        assertEquals(1, rows(feed))

        main.findViewById<View>(R.id.fab_compose).click()
        next(main, WriteDiaryActivity::class.java)
        main.findViewById<View>(R.id.tool_diagnosis).click()
        next(main, PlantDiagnosisActivity::class.java)
    }

    @Test
    fun baodianListsModulesFiltersTheWikiAndOpensTiles() {
        val main = main()
        val modules = baodian(main)
        // first throws if no tile carries the tag, so a renamed module tag fails the test here
        // rather than later.
        fun module(tag: String) = (0 until 4).map { modules.getChildAt(it) }.first { it.tag == tag }
        val cards = main.findViewById<RecyclerView>(R.id.rv_wiki_cards)
        val all = rows(cards)
        (main.findViewById<LinearLayout>(R.id.wiki_filter_row).getChildAt(4)).click()
        val safe = rows(cards)
        // The fifth filter chip must drop some cards but not all of them. The header at 86 must
        // then read the same pair, e.g. 3 kept of 10 gives "匹配 3 / 10".
        assertTrue(safe in 1 until all)
        assertTrue(texts(main.findViewById(R.id.fragment_container)).any { it.contains("匹配 $safe / $all") })
        val card = item(cards, 0)
        card.findViewById<View>(R.id.btn_wiki_star).click()
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast())
        card.findViewById<View>(R.id.btn_wiki_compare).click()
        // Only the prefix is fixed, since the rest of the compare toast can vary.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已加入对比"))

        module("care").click()
        val grid = main.findViewById<RecyclerView>(R.id.rv_l2)
        // The care module fills the shared rv_l2 grid with six plant types.
        waitFor("care types") { rows(grid) == 6 }
        item(grid, 0).click()
        val list = next(main, BaodianPlantListActivity::class.java)
        val plants = list.findViewById<LinearLayout>(R.id.sections_container)
        waitFor("plants of the type") { plants.childCount > 0 }
        plants.getChildAt(0).click()
        // The plant row opens its article asynchronously, so the test waits for a queued start
        // before next consumes it.
        waitFor("article opened") { shadowOf(list).peekNextStartedActivity() != null }
        next(list, ArticleDetailActivity::class.java)

        module("flower_calendar").click()
        // rv_l2 is reused, so the count must move from six care types to twelve months.
        waitFor("twelve months") { rows(grid) == 12 && grid.adapter is RecyclerView.Adapter<*> }
        main.findViewById<View>(R.id.btn_close_solar).click()
        // Closing the solar-term card is persisted through FeaturePrefs, not just hidden.
        assertTrue(FeaturePrefs.isSolarCardDismissed())
        val regions = main.findViewById<LinearLayout>(R.id.type_row)
        waitFor("region chips") { regions.childCount == 7 }
        regions.getChildAt(0).click()
        waitFor("twelve months again") { rows(grid) == 12 }
        // Position 2 is the third month, March, whose page lists "月季、绣球".
        item(grid, 2).click()
        val month = next(main, CalendarMonthActivity::class.java)
        waitFor("march") { texts(month.findViewById(R.id.sections_container)).contains("月季、绣球") }

        // Care and a calendar chosen and left at once for the wiki bind nothing late.
        listOf("care", "flower_calendar", "wiki").forEach { module(it).performClick() }
        settle()
        // The visible wiki cards and hidden grid show that the last click won over the two earlier
        // ones.
        assertTrue(cards.isShown && !grid.isShown)
    }

    @Test
    fun plantsTabSearchesAndFiltersByStatus() {
        val main = main()
        // single throws unless exactly one seeded plant is sick; that plant gets the cover photo.
        val sick = io { repo.allPlants() }.single { it.status == "sick" }
        // The file only has to exist so that its file URI starts a real image load for the card.
        val photo = File(app.cacheDir, "cover.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        io { repo.updatePlant(sick.copy(coverUri = Uri.fromFile(photo).toString())) }
        main.findViewById<View>(R.id.tab_discover).click()
        val rv = main.findViewById<RecyclerView>(R.id.rv_plants)
        waitFor("three plants") { rows(rv) == 3 }
        // A card rebound to a plant without a photo, while its earlier photo still loads (not
        // from the memory cache), keeps the fallback art.
        val card = rv.getChildViewHolder(item(rv, 0))
        assertEquals(sick.name, card.itemView.findViewById<TextView>(R.id.tv_name).text)
        val avatar = card.itemView.findViewById<ImageView>(R.id.iv_avatar)
        // Clearing the memory cache forces the cover load to run asynchronously rather than
        // completing during bind.
        Coil.imageLoader(app).memoryCache.clear()
        // Binding position 0 starts the sick plant's photo load, and rebinding the same holder to
        // position 1 shows fallback art. After settle, the old load must not have replaced that
        // drawable.
        rv.adapter!!.bindViewHolder(card, 0)
        rv.adapter!!.bindViewHolder(card, 1)
        val fallback = avatar.drawable
        settle()
        assertTrue(avatar.drawable === fallback)
        main.findViewById<EditText>(R.id.et_search).setText("绿萝")
        // The search filters synchronously, so the count is asserted without waiting.
        assertEquals(1, rows(rv))
        main.findViewById<EditText>(R.id.et_search).setText("")
        main.findViewById<LinearLayout>(R.id.chip_filter_row).getChildAt(3).click()
        // The fourth status chip leaves only the sick plant, the one named here.
        assertEquals("栀子花（阳台老桩）", item(rv, 0).findViewById<TextView>(R.id.tv_name).text)
        assertEquals(1, rows(rv))
        item(rv, 0).findViewById<View>(R.id.btn_pin).click()
        waitFor("pinned") { io { repo.allPlants() }.single { it.status == "sick" }.pinned.not() }
        main.findViewById<View>(R.id.btn_add_plants_fab).click()
        next(main, AddPlantActivity::class.java)
    }

    @Test
    fun bookmarksSwitchSegmentsAndLandOnTheWikiModule() {
        val main = main()
        val modules = baodian(main)
        modules.getChildAt(1).click()
        main.findViewById<View>(R.id.tab_hub).click()
        waitFor("case count") { main.findViewById<TextView>(R.id.tv_stat_cases).text == "病历 1 份" }
        main.findViewById<View>(R.id.seg_cases).click()
        val cases = main.findViewById<RecyclerView>(R.id.rv_diagnosis_cases)
        waitFor("the seeded case") { cases.visibility == View.VISIBLE && rows(cases) == 1 }
        main.findViewById<View>(R.id.seg_article).click()
        waitFor("empty articles") { main.findViewById<View>(R.id.panel_bookmark_empty).visibility == View.VISIBLE }
        main.findViewById<View>(R.id.btn_go_category).click()
        waitFor("wiki module") { main.findViewById<View>(R.id.rv_wiki_cards).isShown }
        assertTrue(modules.getChildAt(0).isSelected)

        // Calling the activity method directly must select the cases segment just as tapping it
        // would.
        main.openBookmarkSegment(2)
        waitFor("cases segment") { main.findViewById<View>(R.id.rv_diagnosis_cases).isShown }
    }

    @Test
    fun mineChecksInOnceADayAndOpensSettingsAndMessages() {
        val main = main()
        main.findViewById<View>(R.id.tab_mine).click()
        val button = main.findViewById<TextView>(R.id.btn_checkin)
        button.click()
        // The second tap must not add a day. The streak stays at 1 and the button ends disabled.
        button.click()
        assertEquals("已连续签到 1 天", main.findViewById<TextView>(R.id.tv_checkin_streak).text)
        assertEquals(false, button.isEnabled)
        // The check-in strip always shows seven day cells.
        assertEquals(7, main.findViewById<LinearLayout>(R.id.checkin_days_row).childCount)
        main.findViewById<View>(R.id.btn_settings).click()
        next(main, MineSettingsActivity::class.java)
        main.findViewById<View>(R.id.row_messages).click()
        next(main, MessagesActivity::class.java)
    }
}
