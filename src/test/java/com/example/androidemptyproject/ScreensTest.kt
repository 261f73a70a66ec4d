/*
 * Drives the app's screens under Robolectric by clicking views and answering dialogs, popup menus
 * and activity results. It then checks both what the screen shows and what repo, ExpertSyncStore,
 * the bookmark stores, MMKV and UserPrefs hold afterwards. Most tests begin with awaitSeeded, so
 * the starter plants, logs, case and receipt are present and their counts appear in assertions.
 * Results that arrive later are awaited with waitFor on a visible change or on isFinishing. The
 * helpers find a seeded plant by name prefix, launch with extras, pick a chip by label, tap by
 * coordinates and answer a gallery request.
 */
package com.example.androidemptyproject

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import java.io.File
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.data.local.DiagnosisCaseEntity
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.domain.PlantDiagnosisEngine
import com.example.androidemptyproject.ui.article.ArticleDetailActivity
import com.example.androidemptyproject.ui.diary.DiaryDetailActivity
import com.example.androidemptyproject.ui.diary.WriteDiaryActivity
import com.example.androidemptyproject.ui.expert.DiagnosisCaseDetailActivity
import com.example.androidemptyproject.ui.expert.FertilizerCalculatorActivity
import com.example.androidemptyproject.ui.expert.PlantDiagnosisActivity
import com.example.androidemptyproject.ui.expert.WikiCompareActivity
import com.example.androidemptyproject.ui.login.LoginActivity
import com.example.androidemptyproject.ui.mine.MessagesActivity
import com.example.androidemptyproject.ui.mine.MineSettingsActivity
import com.example.androidemptyproject.ui.plant.AddPlantActivity
import com.example.androidemptyproject.ui.plant.PlantDetailActivity
import com.example.androidemptyproject.ui.webview.WebViewActivity
import com.example.androidemptyproject.ui.wiki.WikiDetailActivity
import com.example.androidemptyproject.ui.wiki.WikiListActivity
import com.example.androidemptyproject.util.ArticleBookmarkStore
import com.example.androidemptyproject.util.ExpertSyncStore
import com.example.androidemptyproject.util.MMKVStore
import com.example.androidemptyproject.util.UserPrefs
import com.example.androidemptyproject.util.WikiBookmarkStore
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

class ScreensTest : AppTest() {

    /**
     * Matches by name prefix and takes the first match; it throws NoSuchElementException when no
     * plant matches.
     */
    private fun plant(prefix: String): PlantEntity = io { repo.allPlants() }.first { it.name.startsWith(prefix) }

    private fun <A : Activity> open(cls: Class<A>, vararg extras: Pair<String, Any>): A {
        val intent = Intent(app, cls)
        // Long values go in as Long extras. Everything else, Int included, goes in as its string
        // form.
        extras.forEach { (k, v) -> if (v is Long) intent.putExtra(k, v) else intent.putExtra(k, v.toString()) }
        return launch(cls, intent)
    }

    private fun chip(group: ChipGroup, label: String) =
        (0 until group.childCount).map { group.getChildAt(it) as TextView }.first { it.text.toString().startsWith(label) }

    /** A finger tap at the middle of v, dispatched from the window's root as a touch screen does. */
    private fun tap(v: View) {
        // Window coordinates fit an event dispatched from rootView. The centre is the left edge
        // plus half the width, so a view 100 px wide at x 40 is hit at x 90.
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val x = at[0] + v.width / 2f
        val y = at[1] + v.height / 2f
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // A down and an up at the same point with time 0 make a tap. Dispatching from the root
            // lets any child drawn over v receive it first.
            v.rootView.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, y, 0))
        }
        // Runs the work the tap posted, such as the click callback, before returning.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The cast fails if the latest dialog is not an AppCompat AlertDialog.
     */
    private fun appDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Answers the gallery request that a just launched GetContent made with a small image file. */
    private fun pickFromGallery(a: Activity) {
        // The file is written before the result is delivered, so the activity finds real bytes to
        // copy.
        val picked = File(app.cacheDir, "pick.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val request = shadowOf(a).nextStartedActivityForResult
        // Fails unless the activity has just started an ACTION_GET_CONTENT request.
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // RESULT_OK with the file Uri as data answers the request the way a gallery pick does.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
    }

    @Test
    fun addPlantNeedsANameAndSavesThePlant() {
        awaitSeeded()
        val a = launch(AddPlantActivity::class.java)
        val submit = a.findViewById<TextView>(R.id.btn_submit)
        // Submit stays disabled until the name has text, and a click at that point brings the
        // name-required toast.
        assertFalse(submit.isEnabled)
        submit.click()
        assertEquals("请填写植物名字", ShadowToast.getTextOfLatestToast())
        // The surrounding spaces must be trimmed on save, because the plant is later found by a
        // prefix that starts without them.
        a.findViewById<EditText>(R.id.et_name).setText(" 茉莉 ")
        assertTrue(submit.isEnabled)
        a.findViewById<RadioButton>(R.id.rb_add_dormant).isChecked = true
        a.findViewById<EditText>(R.id.et_tag).setText("窗台")
        a.findViewById<View>(R.id.btn_add_tag).click()
        chip(a.findViewById(R.id.chip_group_water_days), "每7天").performClick()
        a.findViewById<View>(R.id.box_avatar).click()
        // Item 0 of the avatar dialog starts the gallery request that pickFromGallery answers.
        appDialog().listView.performItemClick(null, 0, 0)
        pickFromGallery(a)
        submit.click()
        waitFor("saved") { a.isFinishing }
        val saved = plant("茉莉")
        // The dormant radio, the tag and the seven-day chip are saved as status, tags and
        // waterIntervalDays.
        assertEquals(listOf("dormant", "窗台", "7"), listOf(saved.status, saved.tags, saved.waterIntervalDays.toString()))
        // The picked cache file is copied into filesDir/plant_images, and coverUri points at the
        // copy.
        assertTrue(saved.coverUri!!.startsWith(Uri.fromFile(File(app.filesDir, "plant_images")).toString()))
    }

    @Test
    fun addPlantKeepsTheCameraPhotoWhenRecreatedMeanwhile() {
        awaitSeeded()
        shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA)
        // Built through a controller so the same activity can be recreated while the camera is
        // out.
        val c = Robolectric.buildActivity(AddPlantActivity::class.java).setup()
        c.get().findViewById<View>(R.id.box_avatar).click()
        // Item 1 starts the camera capture; the CAMERA permission granted above lets it start
        // without a prompt.
        appDialog().listView.performItemClick(null, 1, 1)
        val shot = shadowOf(c.get()).nextStartedActivityForResult
        val output = shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Writes the photo into the cache file named by EXTRA_OUTPUT's last path segment, where
        // the camera would have put it.
        File(app.cacheDir, output.lastPathSegment!!).writeBytes(byteArrayOf(1, 2, 3))
        // The result reaches the recreated instance, so the pending output Uri must survive
        // recreation for the cover to be set.
        val a = c.recreate().get()
        shadowOf(a).callOnActivityResult(shot.requestCode, Activity.RESULT_OK, null)
        a.findViewById<EditText>(R.id.et_name).setText("茉莉")
        a.findViewById<View>(R.id.btn_submit).click()
        waitFor("saved") { a.isFinishing }
        assertTrue(plant("茉莉").coverUri != null)
        // Drives the controller through to destroy so the recreated activity is released.
        c.pause().stop().destroy()
    }

    @Test
    fun plantDetailLogsCareChangesStatusAndDeletes() {
        awaitSeeded()
        val id = plant("龟背竹").id
        val a = open(PlantDetailActivity::class.java, "plant_id" to id)
        val count = a.findViewById<TextView>(R.id.tv_log_count)
        // The seeded plant starts with two logs; watering, the status change and the delete then
        // give 3, 4 and back to 3.
        waitFor("two logs") { count.text == "养护记录 2 条" }
        a.findViewById<View>(R.id.btn_water).click()
        waitFor("water log") { count.text == "养护记录 3 条" && a.findViewById<TextView>(R.id.tv_success_msg).text == "已记录：浇水" }
        // Watering also moves the plant's lastCareAt into the last minute.
        assertTrue(plant("龟背竹").lastCareAt > System.currentTimeMillis() - 60_000)

        a.findViewById<View>(R.id.btn_status).click()
        val sheet = ShadowDialog.getLatestDialog()
        // The status sheet saves the chosen status and writes the description as the note of a new
        // log.
        sheet.findViewById<RadioButton>(R.id.rb_dormant).isChecked = true
        sheet.findViewById<EditText>(R.id.et_desc).setText("叶片下垂")
        sheet.findViewById<View>(R.id.btn_save).click()
        waitFor("status log") { count.text == "养护记录 4 条" }
        assertEquals("dormant", plant("龟背竹").status)
        assertEquals("叶片下垂", io { repo.latestCare(id) }!!.note)

        // Deleting the log in the first row drops the count back to 3.
        item(a.findViewById(R.id.rv_logs), 0).findViewById<View>(R.id.btn_delete).click()
        waitFor("log deleted") { count.text == "养护记录 3 条" }

        // The word on the more button's art takes the finger, once the success overlay has gone,
        // and hands the tap to the button.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1300))
        val more = a.findViewById<View>(R.id.btn_more)
        assertEquals(listOf("更多"), texts(more.parent as View))
        // The finger goes through the root view rather than a click on the button, so the word
        // layered on the button is hit first.
        tap(more)
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Menu item 0 deletes the plant once the confirmation's positive button is pressed, and
        // the screen then finishes.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(0))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).click()
        waitFor("deleted") { a.isFinishing }
        assertTrue(io { repo.allPlants() }.none { it.id == id })
    }

    @Test
    fun diagnosisSavesTheCaseWithItsReceipt() {
        awaitSeeded()
        val id = plant("绿萝").id
        val a = open(PlantDiagnosisActivity::class.java, "extra_plant_id" to id)
        // Waits until the plant list has loaded into the spinner with four entries.
        waitFor("plants") { a.findViewById<android.widget.Spinner>(R.id.sp_plant).adapter?.count == 4 }
        chip(a.findViewById(R.id.chip_group_part), "根部").performClick()
        chip(a.findViewById(R.id.chip_group_symptom), "软腐黑斑").performClick()
        chip(a.findViewById(R.id.chip_group_watering), "偏频繁").performClick()
        chip(a.findViewById(R.id.chip_group_env), "闷热潮湿").performClick()
        // These four chips give a high-risk result, which saves a case with a new receipt and
        // marks the plant sick.
        a.findViewById<View>(R.id.btn_run_diagnosis).click()
        waitFor("result") { a.findViewById<View>(R.id.panel_result).visibility == View.VISIBLE }
        val case = io { repo.latestDiagnosisForPlant(id) }!!
        assertEquals("high", case.riskLevel)
        // The newest receipt comes first in allReceipts.
        assertEquals(case.syncReceiptNo, ExpertSyncStore.allReceipts().first().receiptNo)
        assertEquals("sick", plant("绿萝").status)
        assertTrue(a.findViewById<LinearLayout>(R.id.container_causes).childCount > 0)
        a.findViewById<View>(R.id.btn_open_case_detail).click()
        next(a, DiagnosisCaseDetailActivity::class.java)
    }

    @Test
    fun caseChecklistSyncAndHealing() {
        awaitSeeded()
        // The only case here is the seeded one.
        val case = io { repo.allDiagnosisCases() }.single()
        val a = open(DiagnosisCaseDetailActivity::class.java, "extra_case_id" to case.id)
        val list = a.findViewById<LinearLayout>(R.id.container_checklist)
        waitFor("checklist") { list.childCount > 0 }
        // The steps ticked while the sync runs stay ticked when the synced case is saved.
        a.findViewById<View>(R.id.btn_sync_case).performClick()
        (0 until list.childCount).map { list.getChildAt(it) as CheckBox }.filter { !it.isChecked }.forEach { it.performClick() }
        // A new sync replaces the case's receipt number and adds a second receipt beside the
        // seeded one.
        waitFor("synced") { io { repo.getDiagnosisCase(case.id) }!!.syncReceiptNo != case.syncReceiptNo }
        assertEquals(2, ExpertSyncStore.allReceipts().size)
        // Ticks are read back from checklistJson through the engine's own parser.
        waitFor("ticks saved") {
            PlantDiagnosisEngine.checklistFromJson(io { repo.getDiagnosisCase(case.id) }!!.checklistJson).all { it.done }
        }
        // Healing from the screen has the same effects as resolveDiagnosisAndHealPlant in
        // LocalDataTest: the case is resolved, the plant healthy, and a status log is written.
        a.findViewById<View>(R.id.btn_mark_healed).click()
        waitFor("healed") { a.findViewById<TextView>(R.id.tv_case_risk).text == "已痊愈" }
        assertTrue(io { repo.getDiagnosisCase(case.id) }!!.resolved)
        assertEquals("healthy", io { repo.getPlant(case.plantId!!) }!!.status)
        assertEquals("status", io { repo.latestCare(case.plantId!!) }!!.type)
        a.findViewById<View>(R.id.btn_jump_plant).click()
        next(a, PlantDetailActivity::class.java)
    }

    @Test
    fun fertilizerSavesARecordOrSendsASickPlantToDiagnosis() {
        awaitSeeded()
        val id = plant("龟背竹").id
        val a = open(FertilizerCalculatorActivity::class.java, "extra_plant_id" to id)
        a.findViewById<EditText>(R.id.et_water_ml).setText("2000")
        // 2000 mL of water shows a 2.0 mL dose, so the default stage works out to 1 mL per litre.
        waitFor("amount") { a.findViewById<TextView>(R.id.tv_calc_amount).text.contains("2.0 mL") }
        a.findViewById<View>(R.id.btn_save_fert_log).click()
        waitFor("saved") { a.isFinishing }
        // Saving records a receipt in the fertilizer category and a fertilize care log, then
        // finishes the screen.
        assertEquals("水肥配比", ExpertSyncStore.allReceipts().first().category)
        assertEquals("fertilize", io { repo.latestCare(id) }!!.type)

        val b = open(FertilizerCalculatorActivity::class.java, "extra_plant_id" to id)
        // With the weak-stage chip selected, the save button opens diagnosis instead of saving a
        // record.
        chip(b.findViewById(R.id.chip_group_stage), "病弱期").performClick()
        b.findViewById<View>(R.id.btn_save_fert_log).click()
        next(b, PlantDiagnosisActivity::class.java)
    }

    @Test
    fun compareShowsTheSavedPairAndSwapsASide() {
        awaitSeeded()
        val a = launch(WikiCompareActivity::class.java)
        assertEquals("绿萝", a.findViewById<TextView>(R.id.tv_left_name).text)
        // The seeded pair fills nine comparison rows.
        assertEquals(9, a.findViewById<LinearLayout>(R.id.container_compare_rows).childCount)
        a.findViewById<View>(R.id.card_right_plant).click()
        val dialog = appDialog()
        // Finds the dialog position whose item text starts with the plant name, then selects it.
        val index = (0 until dialog.listView.adapter.count).first { dialog.listView.adapter.getItem(it).toString().startsWith("月季") }
        dialog.listView.performItemClick(null, index, 0)
        assertEquals("月季", a.findViewById<TextView>(R.id.tv_right_name).text)
        // The pair is stored as ids: the left side keeps the seeded id and the right side takes
        // the chosen one.
        assertEquals(Pair<String?, String?>("lvluo", "yueji"), ExpertSyncStore.getCompareSelection())
    }

    @Test
    fun wikiListAndEntryStarCompareAndOpen() {
        awaitSeeded()
        val a = launch(WikiListActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.rv_wiki)
        val all = rv.adapter!!.itemCount
        // A one-character search narrows the list to at least one entry but fewer than all.
        a.findViewById<EditText>(R.id.et_wiki_search).setText("兰")
        a.findViewById<View>(R.id.btn_wiki_search).click()
        assertTrue(rv.adapter!!.itemCount in 1 until all)
        val row = item(rv, 0)
        val name = row.findViewById<TextView>(R.id.tv_title).text.toString()
        row.findViewById<View>(R.id.btn_star).click()
        // Starring bookmarks exactly one entry; the detail screen's bookmark button below turns it
        // off again.
        assertEquals(1, WikiBookmarkStore.bookmarkedIds().size)
        row.findViewById<View>(R.id.btn_compare).click()
        // The compare button's toast names the entry.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(name))
        item(rv, 0).click()
        val detail = next(a, WikiDetailActivity::class.java)
        assertTrue(detail.findViewById<TextView>(R.id.tv_wiki_name).text.startsWith(name))
        detail.findViewById<View>(R.id.btn_wiki_bookmark).click()
        assertEquals(0, WikiBookmarkStore.bookmarkedIds().size)
        detail.findViewById<View>(R.id.btn_wiki_to_compare).click()
        next(detail, WikiCompareActivity::class.java)

        // An unknown wiki id finishes the detail screen at once.
        assertTrue(open(WikiDetailActivity::class.java, "wiki_id" to "nope").isFinishing)
    }

    @Test
    fun articleShowsTheServersArticleAndBookmarksIt() {
        // The id is put as an Int on a hand-built intent, because open would turn it into a
        // string.
        val a = launch(ArticleDetailActivity::class.java, Intent(app, ArticleDetailActivity::class.java).putExtra("article_id", 5001))
        waitFor("article") { a.findViewById<TextView>(R.id.tv_title).text == "绿萝养护指南" }
        assertTrue(a.findViewById<TextView>(R.id.tv_stats).text.contains("1200"))
        a.findViewById<View>(R.id.btn_bookmark).click()
        assertEquals(listOf(5001), ArticleBookmarkStore.bookmarkedIds())
    }

    @Test
    fun writeOpenAndDeleteADiary() {
        awaitSeeded()
        val w = launch(WriteDiaryActivity::class.java)
        w.findViewById<EditText>(R.id.et_title).setText("新芽")
        w.findViewById<EditText>(R.id.et_content).setText("龟背竹抽出第五片叶")
        chip(w.findViewById(R.id.chip_status), "抽新叶").performClick()
        chip(w.findViewById(R.id.chip_tags), "浇水").performClick()
        w.findViewById<View>(R.id.photo_card).click()
        pickFromGallery(w)
        // A pick shows the clear button, and clearing brings back the hint; only the second pick
        // is saved.
        val clear = w.findViewById<View>(R.id.btn_clear_photo)
        assertEquals(View.VISIBLE, clear.visibility)
        clear.click()
        assertEquals(View.VISIBLE, w.findViewById<View>(R.id.tv_photo_hint).visibility)
        w.findViewById<View>(R.id.photo_card).click()
        pickFromGallery(w)
        w.findViewById<View>(R.id.btn_save).click()
        waitFor("saved") { w.isFinishing }
        val diary = io { repo.observeDiaries().first() }.first { it.title == "新芽" }
        // The status chip is stored as new_leaf, while the tag chip is stored as its label.
        assertEquals("new_leaf" to "浇水", diary.plantStatus to diary.tags)
        assertTrue(diary.imageUri!!.contains("plant_images"))

        val d = open(DiaryDetailActivity::class.java, "diary_id" to diary.id)
        waitFor("shown") { d.findViewById<TextView>(R.id.tv_content).text == "龟背竹抽出第五片叶" }
        d.findViewById<View>(R.id.btn_delete_diary).click()
        appDialog().getButton(DialogInterface.BUTTON_POSITIVE).click()
        waitFor("deleted") { d.isFinishing }
        assertTrue(io { repo.getDiary(diary.id) } == null)
        // A diary id with no row makes the detail screen close itself.
        val missing = open(DiaryDetailActivity::class.java, "diary_id" to 987L)
        waitFor("closed") { missing.isFinishing }
    }

    @Test
    fun messagesListTheReceiptsOrTheEmptyState() {
        awaitSeeded()
        val a = launch(MessagesActivity::class.java)
        // The seeded receipt gives exactly one message row.
        assertEquals(1, a.findViewById<LinearLayout>(R.id.container_messages).childCount)
        // After the stored receipts are overwritten, a new Messages screen shows its empty view
        // instead of rows.
        MMKVStore.putString("expert_sync_receipts_v1", "")
        val b = launch(MessagesActivity::class.java)
        assertEquals(View.VISIBLE, b.findViewById<View>(R.id.empty_messages).visibility)
    }

    @Test
    fun settingsLoginLogoutAndTheTwoPages() {
        val s = launch(MineSettingsActivity::class.java)
        s.findViewById<View>(R.id.row_login).click()
        val login = next(s, LoginActivity::class.java)
        val phone = login.findViewById<EditText>(R.id.et_phone)
        val code = login.findViewById<EditText>(R.id.et_code)
        val button = login.findViewById<View>(R.id.btn_login)
        // Login checks run in order: an 11-digit phone number, then a code, then the agreement
        // box, and each failure shows its own toast.
        phone.setText("12345")
        button.click()
        assertEquals("请输入 11 位手机号", ShadowToast.getTextOfLatestToast())
        phone.setText("13800138000")
        button.click()
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast())
        code.setText("2468")
        button.click()
        assertEquals("请先阅读并勾选同意协议", ShadowToast.getTextOfLatestToast())
        login.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        button.click()
        // With all three checks passed, login finishes the screen and stores the logged-in state.
        assertTrue(login.isFinishing && UserPrefs.isLoggedIn())

        val again = launch(MineSettingsActivity::class.java)
        // A new settings screen hides the login row while logged in; confirming logout shows it
        // again on the same screen.
        assertEquals(View.GONE, again.findViewById<View>(R.id.row_login).visibility)
        again.findViewById<View>(R.id.row_logout).click()
        appDialog().getButton(DialogInterface.BUTTON_POSITIVE).click()
        assertFalse(UserPrefs.isLoggedIn())
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.row_login).visibility)

        again.findViewById<View>(R.id.row_privacy).click()
        val web = next(again, WebViewActivity::class.java)
        assertEquals("隐私政策", web.findViewById<TextView>(R.id.tv_toolbar_title).text)
        // The privacy row opens WebViewActivity with its title and loads a URL ending in /privacy.
        assertTrue(shadowOf(web.findViewById<android.webkit.WebView>(R.id.web_view)).lastLoadedUrl.endsWith("/privacy"))
        again.findViewById<View>(R.id.row_agreement).click()
        assertEquals("用户协议", next(again, WebViewActivity::class.java).findViewById<TextView>(R.id.tv_toolbar_title).text)
    }
}
