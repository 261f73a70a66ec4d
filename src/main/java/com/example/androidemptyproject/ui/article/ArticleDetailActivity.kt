/*
 * Shows one article fetched by id. The id arrives as an intent extra set by start, and the
 * repository is called inside lifecycleScope. On success it fills the title, stats, optional cover
 * and HTML body; on failure it shows the message and closes the screen. The bookmark button
 * toggles ArticleBookmarkStore and redraws its star, and onResume redraws it again on return.
 */
package com.example.androidemptyproject.ui.article

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.FlowerBaodianRepository
import com.example.androidemptyproject.net.base.NetworkResult
import com.example.androidemptyproject.util.ArticleBookmarkStore
import com.example.androidemptyproject.util.HtmlThemeHelper
import com.example.androidemptyproject.util.SystemBars
import kotlinx.coroutines.launch
import coil.Coil
import coil.request.ImageRequest

class ArticleDetailActivity : AppCompatActivity() {

    private val repo: FlowerBaodianRepository by lazy { FlowerBaodianRepository(this) }
    /**
     * -1 means no id, and both onCreate and onResume treat any negative value as missing.
     */
    private var articleId = -1
    /**
     * This is assigned only after a valid id is found, which is why onResume checks isInitialized
     * before using it.
     */
    private lateinit var btnBookmark: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_article_detail)

        SystemBars.applySystemBarInsets(findViewById<View>(R.id.header_bar), true, false, true)
        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }

        articleId = intent.getIntExtra(EXTRA_ARTICLE_ID, -1)
        // A missing extra yields the default -1, so the screen closes before any bookmark, view or
        // network work.
        if (articleId < 0) {
            finish()
            return
        }

        btnBookmark = findViewById(R.id.btn_bookmark)
        btnBookmark.setOnClickListener {
            // toggle reports the new state, with true meaning now saved, and that picks the toast
            // text.
            val saved = ArticleBookmarkStore.toggle(articleId)
            refreshBookmarkIcon()
            Toast.makeText(
                this,
                if (saved) R.string.bookmark_added else R.string.bookmark_removed,
                Toast.LENGTH_SHORT,
            ).show()
        }
        refreshBookmarkIcon()

        val tvTitle = findViewById<TextView>(R.id.tv_title)
        val tvStats = findViewById<TextView>(R.id.tv_stats)
        val ivCover = findViewById<ImageView>(R.id.iv_cover)
        val web = findViewById<WebView>(R.id.web_content)
        val progress = findViewById<ProgressBar>(R.id.progress)

        // JavaScript stays off. The plain WebViewClient makes link taps load inside this WebView
        // instead of being handed to another app.
        web.settings.javaScriptEnabled = false
        web.webViewClient = WebViewClient()

        // The coroutine is tied to the activity lifecycle, so it is cancelled if the screen is
        // destroyed mid-request.
        lifecycleScope.launch {
            progress.visibility = View.VISIBLE
            when (val r = repo.article(articleId)) {
                is NetworkResult.Success -> {
                    val a = r.data
                    tvTitle.text = a.title
                    tvStats.text = "👁 ${a.viewCount}  ♥ ${a.likeCount}"
                    // A null or blank cover URL hides the image view, so no empty space is
                    // reserved for it.
                    if (!a.coverUrl.isNullOrBlank()) {
                        ivCover.visibility = View.VISIBLE
                        Coil.imageLoader(ivCover.context).enqueue(
                            ImageRequest.Builder(ivCover.context)
                                .data(a.coverUrl)
                                .target(ivCover)
                                .build(),
                        )
                    } else {
                        ivCover.visibility = View.GONE
                    }
                    // A null content body becomes an empty string before HtmlThemeHelper wraps it,
                    // so the WebView always receives a page.
                    web.loadDataWithBaseURL(
                        null,
                        HtmlThemeHelper.wrapArticleHtml(this@ArticleDetailActivity, a.contentHtml ?: ""),
                        "text/html",
                        "UTF-8",
                        null,
                    )
                }
                is NetworkResult.Failure -> {
                    Toast.makeText(this@ArticleDetailActivity, r.message, Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
            // This runs after either branch, including after a failure has already called
            // finish().
            progress.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // The star is redrawn on return because the bookmark may have changed elsewhere. The check
        // skips this when onCreate exited early.
        if (articleId >= 0 && ::btnBookmark.isInitialized) refreshBookmarkIcon()
    }

    private fun refreshBookmarkIcon() {
        val saved = ArticleBookmarkStore.isBookmarked(articleId)
        btnBookmark.setImageResource(
            if (saved) R.drawable.ic_bookmark_star_on else R.drawable.ic_bookmark_star_off,
        )
    }

    companion object {
        private const val EXTRA_ARTICLE_ID = "article_id"

        /**
         * This is the only code that sets EXTRA_ARTICLE_ID. A negative id makes the new
         * screen close at once.
         */
        fun start(context: Context, articleId: Int) {
            context.startActivity(
                Intent(context, ArticleDetailActivity::class.java)
                    .putExtra(EXTRA_ARTICLE_ID, articleId),
            )
        }
    }
}
