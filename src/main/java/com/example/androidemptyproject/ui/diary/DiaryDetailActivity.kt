/*
 * Shows one saved diary entry, chosen by an id that start() puts in the launch intent. onCreate
 * checks that id, wires the back and delete buttons, then loads the entry from LocalDataRepository
 * in lifecycleScope and fills the views. The screen closes itself when the id is missing, the
 * entry is not found, or the entry has been deleted.
 */
package com.example.androidemptyproject.ui.diary

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.load
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.DiaryPlantStatus
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.util.SystemBars
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** 日记详情。 */
class DiaryDetailActivity : AppCompatActivity() {

  private val dateFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
  /**
   * -1 means no entry is selected; onCreate replaces it before any repository call uses it.
   */
  private var diaryId = -1L

  companion object {
    private const val EXTRA_DIARY_ID = "diary_id"

    fun start(context: Context, diaryId: Long) {
      context.startActivity(
        Intent(context, DiaryDetailActivity::class.java).putExtra(EXTRA_DIARY_ID, diaryId),
      )
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    SystemBars.enableEdgeToEdge(this)
    setContentView(R.layout.activity_diary_detail)
    SystemBars.applySystemBarInsets(findViewById(R.id.header_bar), true, false, true)
    findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }

    // The -1 default also covers launches that skip start(), so those close at once.
    diaryId = intent.getLongExtra(EXTRA_DIARY_ID, -1L)
    if (diaryId < 0) {
      finish()
      return
    }

    val tvTitle = findViewById<TextView>(R.id.tv_title)
    val tvStatus = findViewById<TextView>(R.id.tv_status)
    val tvTags = findViewById<TextView>(R.id.tv_tags)
    val tvTime = findViewById<TextView>(R.id.tv_time)
    val tvContent = findViewById<TextView>(R.id.tv_content)
    val ivCover = findViewById<ImageView>(R.id.iv_cover)
    val ivPlaceholder = findViewById<ImageView>(R.id.iv_placeholder)
    val btnDelete = findViewById<TextView>(R.id.btn_delete_diary)

    val repo = LocalDataRepository(this)
    btnDelete.setOnClickListener {
      AlertDialog.Builder(this)
        .setMessage(R.string.diary_delete_confirm)
        .setNegativeButton(R.string.common_cancel, null)
        .setPositiveButton(R.string.diary_delete) { _, _ ->
          lifecycleScope.launch {
            // finish() runs only after the delete completes, so the screen never closes before the
            // entry is removed.
            repo.deleteDiary(diaryId)
            finish()
          }
        }
        .show()
    }
    lifecycleScope.launch {
      val diary = repo.getDiary(diaryId)
      // If no row matches the id, for example because it was deleted meanwhile, the screen closes
      // instead of showing empty fields.
      if (diary == null) {
        finish()
        return@launch
      }
      tvTitle.text = diary.title
      tvContent.text = diary.content
      tvTime.text = dateFmt.format(Date(diary.createdAt))
      tvStatus.text = DiaryPlantStatus.label(this@DiaryDetailActivity, diary.plantStatus)
      tvTags.text = diary.tags
      // Exactly one of the cover and the placeholder is visible: the cover when a photo path
      // exists, the placeholder otherwise.
      if (diary.imageUri != null) {
        ivCover.visibility = View.VISIBLE
        ivPlaceholder.visibility = View.GONE
        ivCover.load(diary.imageUri)
      } else {
        ivCover.visibility = View.GONE
        ivPlaceholder.visibility = View.VISIBLE
      }
    }
  }

}
