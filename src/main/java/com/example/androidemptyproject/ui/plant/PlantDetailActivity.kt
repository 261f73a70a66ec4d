/*
 * Shows one plant, identified by a Long id extra, and lets the user log care actions, change the
 * plant's status and open the related diagnosis and fertilizer screens. Data comes from
 * LocalDataRepository in two ways. loadPlant does one-off reads on create and on each resume,
 * while two flows, collected only while STARTED, push diagnosis cases and care logs into the
 * diagnosis card, the health badge and the log list. Writes such as quick care logs, status
 * updates and deletes go back through the same repository inside lifecycleScope, and the care-log
 * flow then redraws the list. The status bottom sheet shares sheetPhotoUri, pendingCameraUri and
 * refreshSheetPhoto with the activity-level result launchers, so photo results reach whichever
 * sheet was opened last.
 */
package com.example.androidemptyproject.ui.plant

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RadioButton
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest

import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.PlantDisplayHelper
import com.example.androidemptyproject.data.local.CareLogEntity
import com.example.androidemptyproject.data.local.DiagnosisCaseEntity
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.domain.GardenHealthCalculator
import com.example.androidemptyproject.ui.expert.DiagnosisCaseDetailActivity
import com.example.androidemptyproject.ui.expert.FertilizerCalculatorActivity
import com.example.androidemptyproject.ui.expert.PlantDiagnosisActivity
import com.example.androidemptyproject.util.PlantImageStorage
import com.example.androidemptyproject.util.SystemBars
import com.google.android.material.bottomsheet.BottomSheetDialog

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/** 植物详情：快捷保养 + 状态变更底部弹窗（拍照/备注/状态） */
class PlantDetailActivity : AppCompatActivity() {

    /**
     * Created only after a nonzero id has been read, which is why onResume checks isInitialized
     * before using it.
     */
    private lateinit var repo: LocalDataRepository
    /**
     * Zero is both the default and the marker for a missing id; onCreate finishes when it sees it.
     */
    private var plantId = 0L
    /**
     * Latest loaded or saved plant. It is null until loadPlant's first read completes, so the
     * diagnosis collector skips the health badge until then.
     */
    private var plant: PlantEntity? = null

    private lateinit var overlay: View
    private lateinit var tvSuccess: TextView
    private lateinit var rvLogs: RecyclerView
    private lateinit var emptyLogs: View
    private lateinit var tvLogCount: TextView
    /**
     * Main-thread handler used only to hide the success overlay after a delay; its queue is
     * cleared before each new post.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A delete tap only launches a repository delete; the list refreshes through the care-log
     * flow, not through the adapter.
     */
    private val logAdapter = CareLogAdapter { id -> lifecycleScope.launch { repo.deleteCareLog(id) } }

    /**
     * Photo chosen in the status sheet. It is reset to null each time a sheet opens and is read
     * when Save is tapped.
     */
    private var sheetPhotoUri: String? = null
    /**
     * Content URI that the camera writes into; it is set in launchCamera right before launch and
     * read back in the TakePicture callback.
     */
    private var pendingCameraUri: Uri? = null
    /**
     * Points at the open sheet's refreshPhoto, so result callbacks that live on the activity can
     * redraw the sheet's preview.
     */
    private var refreshSheetPhoto: (() -> Unit)? = null

    /**
     * Launchers are registered as property initializers because registerForActivityResult must be
     * called before the activity starts. A cancelled pick delivers null and leaves the current
     * photo unchanged.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@registerForActivityResult
        // Prefers the copy returned by PlantImageStorage; if that is null, the raw content URI
        // string is kept instead.
        sheetPhotoUri = PlantImageStorage.persistImage(this, uri) ?: uri.toString()
        refreshSheetPhoto?.invoke()
    }

    /**
     * ok is false when the user backs out of the camera, and in that case the earlier photo stays.
     */
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok && pendingCameraUri != null) {
            sheetPhotoUri = PlantImageStorage.persistImage(this, pendingCameraUri!!)
                ?: pendingCameraUri.toString()
            refreshSheetPhoto?.invoke()
        }
    }

    /**
     * A denied permission does nothing, so the sheet keeps its current photo.
     */
    private val requestCamera = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCamera()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_plant_detail)
        SystemBars.applySystemBarInsets(findViewById(R.id.header_bar), true, false, true)

        // The activity closes before any view or repository setup, so none of the later code runs
        // without a valid id.
        plantId = intent.getLongExtra(EXTRA_PLANT_ID, 0L)
        if (plantId == 0L) {
            finish()
            return
        }

        repo = LocalDataRepository(this)
        overlay = findViewById(R.id.overlay_success)
        tvSuccess = findViewById(R.id.tv_success_msg)
        rvLogs = findViewById(R.id.rv_logs)
        emptyLogs = findViewById(R.id.empty_logs)
        tvLogCount = findViewById(R.id.tv_log_count)
        rvLogs.layoutManager = LinearLayoutManager(this)
        rvLogs.adapter = logAdapter

        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.btn_more).setOnClickListener { showMoreMenu(it) }
        // These type keys (water, fertilize, prune, repot) are the same keys the adapter maps back
        // to icons.
        findViewById<LinearLayout>(R.id.btn_water).setOnClickListener { recordQuick("water") }
        findViewById<LinearLayout>(R.id.btn_fertilize).setOnClickListener {
            recordQuick("fertilize")
        }
        findViewById<LinearLayout>(R.id.btn_prune).setOnClickListener { recordQuick("prune") }
        findViewById<LinearLayout>(R.id.btn_repot).setOnClickListener { recordQuick("repot") }
        // The status button and the status chip both open the same sheet.
        findViewById<LinearLayout>(R.id.btn_status).setOnClickListener { showStatusSheet() }
        findViewById<TextView>(R.id.tv_status_chip).setOnClickListener { showStatusSheet() }

        findViewById<View>(R.id.btn_open_fert_calc).setOnClickListener {
            FertilizerCalculatorActivity.start(this, plantId)
        }
        findViewById<View>(R.id.btn_diag_new).setOnClickListener {
            PlantDiagnosisActivity.start(this, plantId)
        }

        // Initial load; onResume launches another loadPlant, so on first start the plant is read
        // twice.
        lifecycleScope.launch { loadPlant() }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The health badge is rebound only once a plant is loaded, since the score needs
                // the plant entity as well as the cases.
                repo.observeDiagnosisForPlant(plantId).collect { cases ->
                    bindDiagnosisCard(cases)
                    plant?.let { bindHealthBadge(it, cases) }
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                repo.careLogs(plantId).collect { logs ->
                    logAdapter.submit(logs)
                    // Placeholder and list are toggled in opposition: 0 logs shows the
                    // placeholder, while 3 logs shows the list with a count of 3.
                    val n = logs.size
                    tvLogCount.text = getString(R.string.care_records_count, n)
                    emptyLogs.visibility = if (n == 0) View.VISIBLE else View.GONE
                    rvLogs.visibility = if (n > 0) View.VISIBLE else View.GONE
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads so that edits made in screens opened from here show up on return; the checks
        // skip the reload when onCreate returned before setup.
        if (plantId > 0 && ::repo.isInitialized) lifecycleScope.launch { loadPlant() }
    }

    private suspend fun loadPlant() {
        val p = repo.getPlant(plantId)
        // If the plant no longer exists, the screen closes.
        if (p == null) {
            finish()
            return
        }
        plant = p
        bindPlantHeader(p)
        // A one-off snapshot built by filtering every case by plantId; the diagnosis flow later
        // replaces what it binds.
        val cases = repo.allDiagnosisCases().filter { it.plantId == plantId }
        bindDiagnosisCard(cases)
        bindHealthBadge(p, cases)
    }

    private fun bindHealthBadge(p: PlantEntity, cases: List<DiagnosisCaseEntity>) {
        // Only unresolved cases feed the score.
        val active = cases.filter { !it.resolved }
        val score = GardenHealthCalculator.plantHealthScore(p, active)
        val tv = findViewById<TextView>(R.id.tv_plant_health_score)
        tv.text = "健康分 $score"
        // A score of 82 or more gets the healthy colors, 62 to 81 the warning colors, and anything
        // lower the danger colors; for example, 70 shows as a warning.
        when {
            score >= 82 -> {
                tv.setBackgroundColor(ContextCompat.getColor(this, R.color.badge_healthy_bg))
                tv.setTextColor(ContextCompat.getColor(this, R.color.badge_healthy_text))
            }
            score >= 62 -> {
                tv.setBackgroundColor(ContextCompat.getColor(this, R.color.badge_warning_bg))
                tv.setTextColor(ContextCompat.getColor(this, R.color.badge_warning_text))
            }
            else -> {
                tv.setBackgroundColor(ContextCompat.getColor(this, R.color.badge_danger_bg))
                tv.setTextColor(ContextCompat.getColor(this, R.color.badge_danger_text))
            }
        }
    }

    private fun bindDiagnosisCard(cases: List<DiagnosisCaseEntity>) {
        val summary = findViewById<TextView>(R.id.tv_linked_diag_summary)
        val btnOpen = findViewById<TextView>(R.id.btn_diag_open_case)
        // The first case in the list is shown as the most recent, so what appears follows the
        // order the repository returns.
        val latest = cases.firstOrNull()
        if (latest == null) {
            summary.text = "暂无病历记录，若发现黄叶、黑斑或虫害可随时发起交互式自诊。"
            btnOpen.visibility = View.GONE
        } else {
            val resolvedHint = if (latest.resolved) "已复诊痊愈" else "待完成急救清单"
            summary.text =
                "最近诊断：${latest.topDiagnosis}（${latest.part}${latest.symptom}）· $resolvedHint"
            btnOpen.visibility = View.VISIBLE
            // The listener is replaced on every bind, so it always opens the case currently shown.
            btnOpen.setOnClickListener {
                DiagnosisCaseDetailActivity.start(this, latest.id)
            }
        }
    }

    private fun bindPlantHeader(p: PlantEntity) {
        findViewById<TextView>(R.id.tv_name).text = p.name
        findViewById<TextView>(R.id.tv_status_chip).text =
            PlantDisplayHelper.statusLabel(this, p.status)

        // Any soilPh value other than the two listed falls back to the neutral label; cold
        // hardiness below falls back to its middle label in the same way.
        val soil = when (p.soilPh) {
            "acid" -> "喜酸基质"
            "alkaline" -> "微碱耐盐"
            else -> "中性基质"
        }
        val cold = when (p.coldHardiness) {
            "hardy" -> "耐寒"
            "tender" -> "不耐寒"
            else -> "较耐寒"
        }
        val pet = if (p.petSafe) "宠物安全" else "宠物慎用"
        findViewById<TextView>(R.id.tv_plant_traits).text = "$soil · $cold · $pet"

        findViewById<TextView>(R.id.tv_water_interval).text =
            getString(R.string.plants_interval_days, p.waterIntervalDays)
        findViewById<TextView>(R.id.tv_added_date).text =
            getString(
                R.string.plant_added_date_format,
                SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(p.addedAt)),
            )
        val tagDetail = p.tagList()
        val tvTags = findViewById<TextView>(R.id.tv_plant_tags)
        // The tag line is hidden entirely when the plant has no tags.
        if (tagDetail.isNotEmpty()) {
            tvTags.visibility = View.VISIBLE
            tvTags.text = getString(R.string.plant_tags_detail_fmt, tagDetail.joinToString("、"))
        } else {
            tvTags.visibility = View.GONE
        }
        val iv = findViewById<ImageView>(R.id.iv_avatar)
        // Coil loads the cover asynchronously, showing the fallback drawable while loading and on
        // failure; with no cover, the fallback is set directly.
        if (!p.coverUri.isNullOrEmpty()) {
            Coil.imageLoader(iv.context).enqueue(
                ImageRequest.Builder(iv.context)
                    .data(p.coverUri)
                    .target(iv)
                    .crossfade(true)
                    .placeholder(R.drawable.img_plant_hero_fallback)
                    .error(R.drawable.img_plant_hero_fallback)
                    .build(),
            )
        } else {
            iv.setImageResource(R.drawable.img_plant_hero_fallback)
        }
    }

    private fun recordQuick(type: String) {
        lifecycleScope.launch {
            // Each tap inserts a new log with only plantId and type set, and all other fields take
            // the entity defaults. The overlay appears only after the insert returns.
            repo.addCareLog(CareLogEntity(plantId = plantId, type = type))
            showSuccessOverlay(type)
        }
    }

    private fun showSuccessOverlay(type: String) {
        tvSuccess.text = PlantDisplayHelper.careSuccessMessage(this, type)
        overlay.visibility = View.VISIBLE
        // Clearing any pending hide keeps the overlay up for a full 1200 ms after the latest
        // action; taps at 0 ms and 1000 ms hide it at 2200 ms.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ overlay.visibility = View.GONE }, 1200)
    }

    private fun showMoreMenu(anchor: View) {
        val pop = PopupMenu(this, anchor)
        // Item id 1 is the one the click listener checks for. The listener returns true for every
        // item, so all clicks are consumed.
        pop.menu.add(0, 1, 0, R.string.plants_delete)
        pop.setOnMenuItemClickListener {
            if (it.itemId == 1) confirmDeletePlant()
            true
        }
        pop.show()
    }

    private fun confirmDeletePlant() {
        AlertDialog.Builder(this)
            .setMessage(R.string.plants_delete_confirm)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                lifecycleScope.launch {
                    // finish runs only after the cascade delete returns.
                    repo.deletePlant(plantId)
                    finish()
                }
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun showStatusSheet() {
        // Clears the previous sheet's photo so every new sheet starts without one.
        sheetPhotoUri = null
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.bottom_sheet_plant_status, null)
        dialog.setContentView(view)
        val ivPhoto = view.findViewById<ImageView>(R.id.iv_photo)
        val tvPhotoHint = view.findViewById<TextView>(R.id.tv_photo_hint)
        val btnSave = view.findViewById<TextView>(R.id.btn_save)
        val etDesc = view.findViewById<EditText>(R.id.et_desc)
        val rbHealthy = view.findViewById<RadioButton>(R.id.rb_healthy)
        val rbDormant = view.findViewById<RadioButton>(R.id.rb_dormant)
        val rbSick = view.findViewById<RadioButton>(R.id.rb_sick)

        // If the plant has not loaded yet, no radio button is checked, and Save then falls through
        // to healthy.
        val cur = plant
        if (cur != null) {
            when (cur.status) {
                "dormant" -> rbDormant.isChecked = true
                "sick" -> rbSick.isChecked = true
                else -> rbHealthy.isChecked = true
            }
        }

        // Always enables Save, so the sheet can be saved with no photo and no note.
        fun updateSaveState(btn: TextView) {
            btn.isEnabled = true
            btn.setBackgroundResource(R.drawable.bg_primary_button)
        }

        fun refreshPhoto() {
            if (!sheetPhotoUri.isNullOrEmpty()) {
                Coil.imageLoader(ivPhoto.context).enqueue(
                    ImageRequest.Builder(ivPhoto.context).data(sheetPhotoUri).target(ivPhoto)
                        .crossfade(true).build(),
                )
                tvPhotoHint.visibility = View.GONE
            } else {
                ivPhoto.setImageDrawable(null)
                tvPhotoHint.visibility = View.VISIBLE
            }
            updateSaveState(btnSave)
        }
        // Stays set after the sheet closes and is replaced when the next sheet opens.
        refreshSheetPhoto = ::refreshPhoto
        refreshPhoto()

        view.findViewById<FrameLayout>(R.id.box_photo).setOnClickListener {
            AlertDialog.Builder(this)
                .setItems(arrayOf("相册", "拍照")) { _, which ->
                    when (which) {
                        // The indices follow the order of the item array: 0 opens the gallery
                        // picker and 1 opens the camera path.
                        0 -> pickImage.launch("image/*")
                        1 -> requestCameraForSheet()
                    }
                }
                .show()
        }

        view.findViewById<TextView>(R.id.btn_cancel).setOnClickListener { dialog.dismiss() }

        btnSave.setOnClickListener {
            // Captured at tap time, so results that arrive after this tap do not change this save.
            val photo = sheetPhotoUri
            // If no radio button is checked, healthy is used.
            val status = when {
                rbDormant.isChecked -> "dormant"
                rbSick.isChecked -> "sick"
                else -> "healthy"
            }
            // A blank or whitespace-only note becomes null.
            val note = etDesc.text.toString().trim().ifEmpty { null }
            // Disabled until the sheet closes, so a second tap logs nothing twice.
            btnSave.isEnabled = false
            lifecycleScope.launch {
                // Re-reads the stored row rather than the cached plant, so only status is changed
                // on current data. If the row is gone, the save stops and the sheet stays open.
                val p = repo.getPlant(plantId) ?: return@launch
                val updated = p.copy(status = status)
                repo.updatePlant(updated)
                plant = updated
                bindPlantHeader(updated)
                // A status change alone writes no log; a status log is added only when a photo or
                // a note comes with it.
                if (!photo.isNullOrEmpty() || !note.isNullOrEmpty()) {
                    repo.addCareLog(
                        CareLogEntity(
                            plantId = plantId,
                            type = "status",
                            note = note,
                            imageUri = photo,
                        ),
                    )
                }
                dialog.dismiss()
                showSuccessOverlay("status")
            }
        }

        dialog.show()
    }

    /**
     * When permission is already granted, the request dialog is skipped.
     */
    private fun requestCameraForSheet() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            launchCamera()
        } else {
            requestCamera.launch(Manifest.permission.CAMERA)
        }
    }

    private fun launchCamera() {
        // The current time in the name gives each shot its own cache file. The authority string
        // must match a FileProvider configured for this package, or getUriForFile throws.
        val file = File(cacheDir, "plant_status_${System.currentTimeMillis()}.jpg")
        pendingCameraUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        takePicture.launch(pendingCameraUri)
    }

    companion object {
        private const val EXTRA_PLANT_ID = "plant_id"

        /**
         * Callers must pass a nonzero id, or the activity closes at once.
         */
        fun intent(context: Context, plantId: Long): Intent =
            Intent(context, PlantDetailActivity::class.java).putExtra(EXTRA_PLANT_ID, plantId)
    }

    /**
     * Plain list adapter: submit swaps in the whole list and redraws every row.
     */
    private class CareLogAdapter(
        private val onDelete: (Long) -> Unit,
    ) : RecyclerView.Adapter<CareLogAdapter.VH>() {

        private var items: List<CareLogEntity> = emptyList()
        /**
         * Shared formatter, used only from onBindViewHolder on the main thread.
         */
        private val timeFmt = SimpleDateFormat("M/d HH:mm", Locale.CHINA)

        fun submit(list: List<CareLogEntity>) {
            items = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_care_log, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val log = items[position]
            holder.title.text = PlantDisplayHelper.careTypeLabel(holder.itemView.context, log.type)
            // Falls back to the type label when the note is null or empty, so every row shows both
            // lines.
            holder.sub.text = log.note?.takeIf { it.isNotEmpty() } ?: holder.title.text
            holder.time.text = timeFmt.format(Date(log.createdAt))
            // Types outside the four care actions, including status, get the status icon.
            holder.icon.setImageResource(
                when (log.type) {
                    "water" -> R.drawable.ic_care_water
                    "fertilize" -> R.drawable.ic_care_fertilize
                    "prune" -> R.drawable.ic_care_prune
                    "repot" -> R.drawable.ic_care_repot
                    else -> R.drawable.ic_care_status
                },
            )
            // Set on each bind, so a recycled row deletes the log it currently shows.
            holder.delete.setOnClickListener { onDelete(log.id) }
        }

        override fun getItemCount() = items.size

        /**
         * Looks up the child views once, when the holder is created.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val icon: ImageView = v.findViewById(R.id.iv_type)
            val title: TextView = v.findViewById(R.id.tv_title)
            val sub: TextView = v.findViewById(R.id.tv_sub)
            val time: TextView = v.findViewById(R.id.tv_time)
            val delete: ImageView = v.findViewById(R.id.btn_delete)
        }
    }
}
