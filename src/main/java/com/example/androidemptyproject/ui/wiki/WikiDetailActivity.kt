/*
 * Shows one plant wiki entry. Its id arrives in the intent extra and is looked up through
 * PlantWikiRepository. onCreate wires the back, bookmark and compare buttons, then fills the name,
 * the tag line and a sectioned body built by buildBody. If no entry matches the id, the screen
 * closes at once. The bookmark star mirrors WikiBookmarkStore, and the compare button registers
 * the entry with ExpertSyncStore before opening WikiCompareActivity.
 */
package com.example.androidemptyproject.ui.wiki

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.PlantWikiEntry
import com.example.androidemptyproject.data.PlantWikiRepository
import com.example.androidemptyproject.ui.expert.WikiCompareActivity
import com.example.androidemptyproject.util.ExpertSyncStore
import com.example.androidemptyproject.util.SystemBars
import com.example.androidemptyproject.util.WikiBookmarkStore

class WikiDetailActivity : AppCompatActivity() {

    private lateinit var repo: PlantWikiRepository
    /**
     * Stays empty when the intent carries no extra, and that empty id is then looked up like any
     * other.
     */
    private var wikiId: String = ""

    companion object {
        private const val EXTRA_ID = "wiki_id"

        /**
         * Puts the id under EXTRA_ID, the key onCreate reads back into wikiId.
         */
        fun start(context: Context, id: String) {
            context.startActivity(
                Intent(context, WikiDetailActivity::class.java).putExtra(EXTRA_ID, id)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_wiki_detail)
        SystemBars.applySystemBarInsets(findViewById(R.id.header_bar), topInset = true, horizontalInclude = true)

        repo = PlantWikiRepository(this)
        wikiId = intent.getStringExtra(EXTRA_ID).orEmpty()

        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }

        val starBtn = findViewById<ImageView>(R.id.btn_wiki_bookmark)
        // The result of toggle picks the toast text, while refreshStar rereads the store so the
        // icon follows the stored state.
        starBtn.setOnClickListener {
            val on = WikiBookmarkStore.toggle(wikiId)
            refreshStar(starBtn)
            Toast.makeText(
                this,
                if (on) R.string.bookmark_added else R.string.bookmark_removed,
                Toast.LENGTH_SHORT,
            ).show()
        }

        // The back and star listeners are already attached, but an unknown id finishes the
        // activity before any text is filled or the compare button is wired.
        val e = repo.byId(wikiId)
        if (e == null) {
            finish()
            return
        }

        // The alias is shown in full-width parentheses only when it is not blank, so name A with
        // alias B gives A（B）, and a blank alias shows the bare name.
        findViewById<TextView>(R.id.tv_wiki_name).text =
            if (e.alias.isNotBlank()) "${e.name}（${e.alias}）" else e.name
        findViewById<TextView>(R.id.tv_wiki_tags).text =
            "${e.type} · ${e.difficulty} · ${e.light} · ${e.place} · ${e.temp}"
        findViewById<TextView>(R.id.tv_wiki_body).text = buildBody(e)
        refreshStar(starBtn)

        findViewById<View>(R.id.btn_wiki_to_compare).setOnClickListener {
            ExpertSyncStore.addCompareCandidate(e.id)
            WikiCompareActivity.start(this, e.id)
        }
    }

    private fun refreshStar(btn: ImageView) {
        btn.setImageResource(
            if (WikiBookmarkStore.isBookmarked(wikiId)) R.drawable.ic_bookmark_star_on
            else R.drawable.ic_bookmark_star_off
        )
    }

    /**
     * Builds the intro, a blank line, then one line per care topic with its bracketed label
     * appended right before the value. The pet line is chosen by petToxic, and trimEnd drops the
     * newline left by the last appendLine.
     */
    private fun buildBody(e: PlantWikiEntry): String {
        return buildString {
            appendLine(e.intro)
            appendLine()
            append("【花期与周期】")
            appendLine("${e.bloomSeason} · ${e.cycle}（${e.scene}）")
            append("【光照建议】")
            appendLine("${e.light} · ${e.lightTip}")
            append("【浇水节奏】")
            appendLine(e.water)
            append("【施肥策略】")
            appendLine(e.fertilize)
            append("【基质配土】")
            appendLine(e.soil)
            append("【适宜温度】")
            appendLine(e.temp)
            append("【修剪整形】")
            appendLine(e.prune)
            append("【繁殖方法】")
            appendLine(e.propagate)
            append("【常见病虫】")
            appendLine(e.pests)
            append("【宠物家庭】")
            appendLine(if (e.petToxic) "⚠ 对宠物可能有毒，请远离猫狗" else "✓ 对常见家庭宠物较为安全")
        }.trimEnd()
    }
}
