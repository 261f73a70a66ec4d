/*
 * The care categories of one parent type (such as 观叶绿植). Tapping one opens its care article,
 * or says that it has none.
 */
package com.example.androidemptyproject.ui.baodian

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.CareParentTypeLabels
import com.example.androidemptyproject.data.FlowerBaodianRepository
import com.example.androidemptyproject.net.api.FlowerCategoryDto
import com.example.androidemptyproject.net.base.NetworkResult
import com.example.androidemptyproject.ui.article.ArticleDetailActivity
import com.example.androidemptyproject.util.SystemBars
import kotlinx.coroutines.launch

/**
 * Lists the care categories whose parent type groups under the type key from the intent, one
 * tappable card per category; a tap fetches that category's first care article and opens it, or
 * shows a toast when there is none.
 */
class BaodianPlantListActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the load coroutine starts or any card exists, so openArticle can
     * always use it.
     */
    private lateinit var repo: FlowerBaodianRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_baodian_plant_list)
        SystemBars.applySystemBarInsets(findViewById(R.id.header_bar))
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        // A missing extra becomes an empty string, which then keeps only categories for which
        // CareParentTypeLabels.groupKey returns an empty string.
        val typeKey = intent.getStringExtra(EXTRA_TYPE_KEY).orEmpty()
        // The label handed to start wins; CareParentTypeLabels.label(typeKey) is the fallback only
        // when that extra is absent.
        findViewById<TextView>(R.id.tv_title).text =
            intent.getStringExtra(EXTRA_LABEL) ?: CareParentTypeLabels.label(typeKey)
        repo = FlowerBaodianRepository(this)
        val progress = findViewById<ProgressBar>(R.id.progress)
        lifecycleScope.launch {
            progress.visibility = View.VISIBLE
            // A Failure collapses to an empty list, so a network error ends in the empty message
            // rather than an error text.
            val all = (repo.categories(FlowerBaodianRepository.MODULE_CARE) as? NetworkResult.Success)?.data.orEmpty()
            progress.visibility = View.GONE
            // Grouping happens on the client: every care category is fetched, and only those whose
            // parentTypeValue maps to typeKey are kept.
            bind(all.filter { CareParentTypeLabels.groupKey(it.parentTypeValue) == typeKey })
        }
    }

    private fun bind(categories: List<FlowerCategoryDto>) {
        // Shown exactly when nothing matched, including after a failed load.
        findViewById<View>(R.id.tv_plants_empty).visibility = if (categories.isEmpty()) View.VISIBLE else View.GONE
        val list = findViewById<LinearLayout>(R.id.sections_container)
        // Old cards are cleared first, so binding again does not duplicate them.
        list.removeAllViews()
        categories.sortedBy { it.sort }.forEach { c ->
            list.addView(TextView(this).apply {
                text = "${c.iconEmoji} ${c.name}"
                textSize = 16f
                setTextColor(ContextCompat.getColor(this@BaodianPlantListActivity, R.color.ink))
                setBackgroundResource(R.drawable.bg_card_rounded)
                minHeight = resources.getDimensionPixelSize(R.dimen.min_touch)
                // Padding and the bottom margin are raw pixel values, not dp.
                setPadding(32, 24, 32, 24)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { bottomMargin = 16 }
                setOnClickListener { openArticle(c) }
            })
        }
    }

    private fun openArticle(category: FlowerCategoryDto) {
        lifecycleScope.launch {
            // Only the first article matters here, so one item per page is requested.
            val r = repo.articles(FlowerBaodianRepository.MODULE_CARE, categoryId = category.id, pageSize = 1)
            // A Failure and an empty page both give null, and both lead to the toast.
            val article = (r as? NetworkResult.Success)?.data?.items?.firstOrNull()
            if (article != null) {
                ArticleDetailActivity.start(this@BaodianPlantListActivity, article.id)
            } else {
                Toast.makeText(this@BaodianPlantListActivity, R.string.baodian_no_plant_detail, Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        private const val EXTRA_TYPE_KEY = "type_key"
        private const val EXTRA_LABEL = "label"

        /**
         * The label travels as an extra and becomes the screen title.
         */
        fun start(context: Context, typeKey: String, label: String) {
            context.startActivity(
                Intent(context, BaodianPlantListActivity::class.java)
                    .putExtra(EXTRA_TYPE_KEY, typeKey)
                    .putExtra(EXTRA_LABEL, label),
            )
        }
    }
}
