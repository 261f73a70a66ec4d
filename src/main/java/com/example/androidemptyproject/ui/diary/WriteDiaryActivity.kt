/*
 * Collects a new diary entry from a status choice, preset tag chips, a title, body text and at
 * most one photo, then stores it. Chip listeners keep selectedStatus and selectedTags in step with
 * what is checked. The picker result goes through applyPickedImage, and clearPhoto undoes it. Save
 * reads every field, calls addDiary in lifecycleScope and then finishes. The lateinit views are
 * assigned in onCreate before the chips are bound, because the chip helpers use them.
 */
package com.example.androidemptyproject.ui.diary

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.load
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.DiaryPlantStatus
import com.example.androidemptyproject.data.DiaryWriteTags
import com.example.androidemptyproject.data.local.DiaryEntity
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.util.PlantImageStorage
import com.example.androidemptyproject.util.SystemBars
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.launch

/** 写日记：状态 + 标签 + 标题 + 正文 + 单张照片。 */
class WriteDiaryActivity : AppCompatActivity() {

  /**
   * Holds the path returned by PlantImageStorage, or the raw content URI string; null means no
   * photo is attached.
   */
  private var imageUri: String? = null

  private lateinit var ivPhoto: ImageView
  private lateinit var tvPhotoHint: TextView
  private lateinit var btnClearPhoto: TextView
  private lateinit var chipStatus: ChipGroup
  private lateinit var chipTags: ChipGroup

  /**
   * Stores the option value taken from the chip tag, not the label shown on screen; null when no
   * status chip is checked.
   */
  private var selectedStatus: String? = null
  private val selectedTags = mutableSetOf<String>()

  /**
   * Registered as a field initializer because result launchers must be registered before the
   * activity starts; a null uri means the user cancelled and is ignored.
   */
  private val pickImage =
    registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
      if (uri != null) applyPickedImage(uri)
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    SystemBars.enableEdgeToEdge(this)
    setContentView(R.layout.activity_write_diary)
    SystemBars.applySystemBarInsets(findViewById(R.id.header_bar), true, false, true)

    findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

    ivPhoto = findViewById(R.id.iv_photo)
    tvPhotoHint = findViewById(R.id.tv_photo_hint)
    btnClearPhoto = findViewById(R.id.btn_clear_photo)
    chipStatus = findViewById(R.id.chip_status)
    chipTags = findViewById(R.id.chip_tags)
    val photoCard = findViewById<View>(R.id.photo_card)

    bindStatusChips()
    bindTagChips()

    photoCard.setOnClickListener {
      // The picker opens only when no photo is set, so replacing a photo requires clearing the
      // current one first.
      if (imageUri == null) pickImage.launch("image/*")
    }
    btnClearPhoto.setOnClickListener { clearPhoto() }

    val repo = LocalDataRepository(this)
    findViewById<TextView>(R.id.btn_save).setOnClickListener {
      val title = findViewById<EditText>(R.id.et_title).text.toString().trim()
      val content = findViewById<EditText>(R.id.et_content).text.toString().trim()
      // Only the title is required; empty body text is still saved.
      if (title.isEmpty()) {
        Toast.makeText(this, R.string.diary_write_title_hint, Toast.LENGTH_SHORT).show()
        return@setOnClickListener
      }
      // Tags join in check order, for example "A" then "B" gives "A、B". With none checked the
      // string is empty, and null is stored instead.
      val tags = selectedTags.joinToString("、").takeIf { it.isNotBlank() }
      // Disabled until the screen closes, so a second tap saves nothing twice.
      it.isEnabled = false
      lifecycleScope.launch {
        repo.addDiary(DiaryEntity(title = title, content = content, plantStatus = selectedStatus, tags = tags, imageUri = imageUri))
        finish()
      }
    }
  }

  private fun bindStatusChips() {
    chipStatus.removeAllViews()
    DiaryPlantStatus.options.forEach { (value, labelRes) ->
      val chip = newChip(getString(labelRes), value)
      chip.isCheckable = true
      chip.setOnCheckedChangeListener { button, isChecked ->
        val tagValue = button.tag as? String
        if (isChecked) {
          selectedStatus = tagValue
        } else if (selectedStatus == tagValue) {
          selectedStatus = null
        }
      }
      chipStatus.addView(chip)
    }
  }

  private fun bindTagChips() {
    chipTags.removeAllViews()
    DiaryWriteTags.presets.forEach { labelRes ->
      val label = getString(labelRes)
      // The label is both the chip text and its tag, and it is also the value kept in
      // selectedTags.
      val chip = newChip(label, label)
      chip.isCheckable = true
      chip.setOnCheckedChangeListener { _, isChecked ->
        if (isChecked) selectedTags.add(label) else selectedTags.remove(label)
      }
      chipTags.addView(chip)
    }
  }

  private fun newChip(text: CharSequence, tag: Any): Chip {
    return Chip(this).apply {
      this.text = text
      this.tag = tag
      chipStrokeWidth = resources.getDimension(R.dimen.space_xs)
      setChipStrokeColorResource(R.color.hairline_divider)
      chipCornerRadius = resources.getDimension(R.dimen.radius_button)
      // Lets chips be smaller than the default minimum touch target.
      setEnsureMinTouchTargetSize(false)
    }
  }

  private fun applyPickedImage(uri: Uri) {
    // When persisting fails and returns null, the original URI string is kept instead, so the
    // photo still shows.
    val savedPath = PlantImageStorage.persistImage(this, uri)
    imageUri = savedPath ?: uri.toString()
    ivPhoto.visibility = View.VISIBLE
    ivPhoto.load(imageUri) { crossfade(true) }
    tvPhotoHint.visibility = View.GONE
    btnClearPhoto.visibility = View.VISIBLE
  }

  private fun clearPhoto() {
    imageUri = null
    ivPhoto.visibility = View.GONE
    // Dropping the drawable releases the old image rather than leaving it loaded behind the hidden
    // view.
    ivPhoto.setImageDrawable(null)
    tvPhotoHint.visibility = View.VISIBLE
    btnClearPhoto.visibility = View.GONE
  }

}
