package com.example.androidemptyproject.ui.plant

import android.Manifest
import android.app.DatePickerDialog
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.request.ImageRequest
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.util.PlantImageStorage
import com.example.androidemptyproject.util.PlantTagPrefs
import com.example.androidemptyproject.util.SystemBars
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Screen that collects a new plant's details in member state and, on submit, writes one
 * PlantEntity through the repository and closes with RESULT_OK.
 */
class AddPlantActivity : AppCompatActivity() {
    private lateinit var repo: LocalDataRepository
    /**
     * Cover image reference saved with the plant. It stays null unless applyPickedImage runs.
     */
    private var coverUri: String? = null
    /**
     * Insertion-ordered set, so chips and the saved CSV follow the order tags were chosen, and
     * adding the same tag twice keeps one entry.
     */
    private val selectedTags = linkedSetOf<String>()
    /**
     * Defaults to the moment the screen opens. The date picker replaces it with local midnight of
     * the chosen day.
     */
    private var addedAt: Long = System.currentTimeMillis()
    /**
     * These initial values must equal one of the option values in setupTraitChips, because
     * bindSingle pre-checks the chip whose value matches. For example, 3 pre-checks the 3-day
     * chip.
     */
    private var selectedSoilPh: String = "neutral"
    private var selectedHardiness: String = "mild"
    private var selectedWaterDays: Int = 3
    /**
     * Holds the URI handed to the camera, because the TakePicture result only reports success and
     * not where the photo was written. It is kept in the saved state, since the activity may be
     * recreated while the camera app is open.
     */
    private var pendingCameraUri: Uri? = null
    private lateinit var ivAvatar: ImageView
    private lateinit var tvAvatarHint: TextView
    private lateinit var tvAddedDate: TextView
    private lateinit var chipPresets: ChipGroup
    private lateinit var chipSelected: ChipGroup
    private lateinit var btnSubmit: TextView
    /**
     * Used for both the initial date text and the picker callback, so both show the same
     * year-month-day format.
     */
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)

    /**
     * GetContent yields null when the user backs out, and in that case the cover is left
     * unchanged.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@registerForActivityResult
        applyPickedImage(uri)
    }

    /**
     * ok is false when capture is cancelled, and then the file behind pendingCameraUri is ignored.
     */
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (!ok) return@registerForActivityResult
        pendingCameraUri?.let { applyPickedImage(it) }
    }

    /**
     * A denied permission does nothing further. The camera opens only when the permission is
     * granted.
     */
    private val requestCamera = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCamera()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pendingCameraUri = savedInstanceState?.getParcelable("pending_camera_uri")
        // Edge-to-edge is enabled before the layout is set, and the header then receives the top
        // inset so it clears the status bar.
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_add_plant)
        SystemBars.applySystemBarInsets(findViewById(R.id.header_bar), topInset = true)
        // repo must be assigned here, before the submit coroutine can use it.
        repo = LocalDataRepository(this)

        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }
        btnSubmit = findViewById(R.id.btn_submit)
        chipPresets = findViewById(R.id.chip_presets)
        chipSelected = findViewById(R.id.chip_selected)
        ivAvatar = findViewById(R.id.iv_avatar)
        tvAvatarHint = findViewById(R.id.tv_avatar_hint)
        tvAddedDate = findViewById(R.id.tv_added_date)
        val etName = findViewById<EditText>(R.id.et_name)
        val etTag = findViewById<EditText>(R.id.et_tag)
        val etNote = findViewById<EditText>(R.id.et_note)
        val switchPetSafe = findViewById<SwitchCompat>(R.id.sw_pet_safe)

        // Runs after setContentView because the chip groups are looked up by id.
        setupTraitChips()

        tvAddedDate.text = dateFmt.format(addedAt)
        tvAddedDate.setOnClickListener { showDatePicker() }
        findViewById<FrameLayout>(R.id.box_avatar).setOnClickListener { showPickSource() }
        // Preset chips come from stored tags. The selected-chip row starts empty because
        // selectedTags is empty at this point.
        bindPresetChips()
        refreshSelectedChips()

        findViewById<TextView>(R.id.btn_add_tag).setOnClickListener {
            addTagFromInput(etTag)
        }
        // Only the ACTION_UP of Enter adds the tag, so one key press adds it once instead of on
        // both down and up. Returning true consumes the event.
        etTag.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                addTagFromInput(etTag)
                true
            } else false
        }
        findViewById<TextView>(R.id.btn_manage_tags).setOnClickListener { showManageTagsDialog() }

        etName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Submit is enabled only for a non-blank trimmed name, so "  " keeps the button
                // disabled.
                updateSubmitEnabled(s?.toString().orEmpty().trim().isNotEmpty())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        // Starts disabled because the name field is empty. It must follow the assignment of
        // btnSubmit.
        updateSubmitEnabled(false)

        btnSubmit.setOnClickListener {
            val name = etName.text.toString().trim()
            // Rechecks the trimmed name at click time and shows a toast instead of saving when it
            // is empty.
            if (name.isEmpty()) {
                Toast.makeText(this, R.string.name_required, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Dormant is checked first, then sick. If neither is checked, the status falls back to
            // healthy.
            val status = when {
                findViewById<RadioButton>(R.id.rb_add_dormant).isChecked -> "dormant"
                findViewById<RadioButton>(R.id.rb_add_sick).isChecked -> "sick"
                else -> "healthy"
            }
            // The insert runs in lifecycleScope. setResult and finish happen only after addPlant
            // returns; until then the button is disabled, so a second tap saves nothing twice.
            updateSubmitEnabled(false)
            lifecycleScope.launch {
                repo.addPlant(
                    PlantEntity(
                        name = name,
                        status = status,
                        coverUri = coverUri,
                        note = etNote.text.toString().trim().ifEmpty { null },
                        tags = selectedTags.joinToString(","),
                        addedAt = addedAt,
                        lastCareAt = System.currentTimeMillis(),
                        waterIntervalDays = selectedWaterDays,
                        soilPh = selectedSoilPh,
                        coldHardiness = selectedHardiness,
                        petSafe = switchPetSafe.isChecked
                    )
                )
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("pending_camera_uri", pendingCameraUri)
    }

    private fun setupTraitChips() {
        // Both single selection and required selection are on, so one chip always stays checked.
        // The listener reacts only to checked == true, so onPick receives the newly chosen value
        // and the old chip's unchecking is ignored.
        fun <T> bindSingle(
            group: ChipGroup,
            options: List<Pair<T, String>>,
            initial: T,
            onPick: (T) -> Unit
        ) {
            group.isSingleSelection = true
            group.isSelectionRequired = true
            // Clearing first means a repeated call never duplicates chips.
            group.removeAllViews()
            options.forEach { (value, label) ->
                val chip = Chip(this).apply {
                    text = label
                    isCheckable = true
                    isChecked = value == initial
                    // Drops the extra touch padding so the chips stay compact.
                    setEnsureMinTouchTargetSize(false)
                    setOnCheckedChangeListener { _, checked ->
                        if (checked) onPick(value)
                    }
                }
                group.addView(chip)
            }
        }

        // The first element of each pair is the stored value and the second is only the displayed
        // label.
        bindSingle(
            findViewById(R.id.chip_group_soil_ph),
            listOf(
                "acid" to "微酸喜酸",
                "neutral" to "中性均衡",
                "alkaline" to "微碱耐盐"
            ),
            selectedSoilPh
        ) { selectedSoilPh = it }

        bindSingle(
            findViewById(R.id.chip_group_hardiness),
            listOf(
                "hardy" to "耐寒 (<0℃)",
                "mild" to "较耐寒 (0~10℃)",
                "tender" to "不耐寒 (>=10℃)"
            ),
            selectedHardiness
        ) { selectedHardiness = it }

        // Values are days and end up in waterIntervalDays on submit.
        bindSingle(
            findViewById(R.id.chip_group_water_days),
            listOf(
                2 to "每2天",
                3 to "每3天",
                5 to "每5天",
                7 to "每7天"
            ),
            selectedWaterDays
        ) { selectedWaterDays = it }
    }

    private fun updateSubmitEnabled(on: Boolean) {
        btnSubmit.isEnabled = on
        // The background is swapped together with the enabled flag so the button's look follows
        // its state.
        btnSubmit.setBackgroundResource(if (on) R.drawable.bg_primary_button else R.drawable.bg_btn_disabled)
    }

    private fun bindPresetChips() {
        // Rebuilt from PlantTagPrefs on every call, so tags that were added or removed appear or
        // disappear here.
        chipPresets.removeAllViews()
        PlantTagPrefs.allSelectableTags().forEach { tag ->
            val chip = Chip(this).apply {
                text = tag
                // Not checkable, because selection is shown in chipSelected. A tap toggles the tag
                // in or out of selectedTags.
                isCheckable = false
                isClickable = true
                setOnClickListener { toggleTag(tag) }
            }
            chipPresets.addView(chip)
        }
    }

    private fun toggleTag(tag: String) {
        if (selectedTags.contains(tag)) selectedTags.remove(tag) else selectedTags.add(tag)
        refreshSelectedChips()
    }

    private fun refreshSelectedChips() {
        // Full rebuild from selectedTags. A chip's close icon removes its tag and then calls this
        // again.
        chipSelected.removeAllViews()
        selectedTags.forEach { tag ->
            val chip = Chip(this).apply {
                text = tag
                isCloseIconVisible = true
                setOnCloseIconClickListener {
                    selectedTags.remove(tag)
                    refreshSelectedChips()
                }
            }
            chipSelected.addView(chip)
        }
    }

    private fun addTagFromInput(et: EditText) {
        val tag = et.text.toString().trim()
        // Blank or whitespace-only input is ignored.
        if (tag.isEmpty()) return
        // The tag is persisted as a custom tag and also selected. The field is then cleared and
        // both chip rows are rebuilt so it shows in each.
        PlantTagPrefs.addCustomTag(tag)
        selectedTags.add(tag)
        et.text.clear()
        bindPresetChips()
        refreshSelectedChips()
    }

    private fun showManageTagsDialog() {
        val custom = PlantTagPrefs.getCustomTags()
        // With no custom tags, a toast appears and no dialog is shown.
        if (custom.isEmpty()) {
            Toast.makeText(this, R.string.plant_tag_common, Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.plant_tags_manage)
            .setItems(custom.toTypedArray()) { _, which ->
                val tag = custom[which]
                // Deleting a custom tag also deselects it, so it is not saved with the plant.
                PlantTagPrefs.removeCustomTag(tag)
                selectedTags.remove(tag)
                bindPresetChips()
                refreshSelectedChips()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun showDatePicker() {
        // The calendar starts from the current addedAt, so the picker reopens on the previously
        // chosen date.
        val c = Calendar.getInstance().apply { timeInMillis = addedAt }
        DatePickerDialog(
            this,
            { _, y, m, d ->
                c.set(y, m, d, 0, 0, 0)
                c.set(Calendar.MILLISECOND, 0)
                addedAt = c.timeInMillis
                tvAddedDate.text = dateFmt.format(addedAt)
            },
            c.get(Calendar.YEAR),
            c.get(Calendar.MONTH),
            c.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    private fun showPickSource() {
        // Index 0 opens the gallery and index 1 the camera, matching the when below.
        val items = arrayOf("相册", "拍照")
        AlertDialog.Builder(this)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> pickImage.launch("image/*")
                    1 -> requestCameraIfNeeded()
                }
            }
            .show()
    }

    private fun requestCameraIfNeeded() {
        // The permission is requested only when it is missing. The requestCamera callback then
        // launches the camera once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            launchCamera()
        } else {
            requestCamera.launch(Manifest.permission.CAMERA)
        }
    }

    private fun launchCamera() {
        // The timestamp gives each capture its own file in cacheDir.
        val file = File(cacheDir, "plant_add_${System.currentTimeMillis()}.jpg")
        // The authority string is the package name plus ".fileprovider".
        val uri = FileProvider.getUriForFile(
            this,
            "${packageName}.fileprovider",
            file
        )
        // Stored before launching so the takePicture callback can find the photo.
        pendingCameraUri = uri
        takePicture.launch(uri)
    }

    private fun applyPickedImage(src: Uri) {
        // Saves the result of persistImage if it returns a value, otherwise falls back to the
        // source URI string. That value becomes coverUri.
        val stored = PlantImageStorage.persistImage(this, src) ?: src.toString()
        coverUri = stored
        // Coil loads the image asynchronously into ivAvatar with a crossfade.
        val loader = Coil.imageLoader(ivAvatar.context)
        val req = ImageRequest.Builder(ivAvatar.context)
            .data(stored)
            .crossfade(true)
            .target(ivAvatar)
            .build()
        loader.enqueue(req)
        // The hint is hidden once any image has been applied.
        tvAvatarHint.visibility = View.GONE
    }
}
