/*
 * Shows the user's saved wiki entries, saved articles and diagnosis case records as three
 * switchable segments of one screen. Choosing a segment sets currentSegment and calls
 * loadBookmarks, which reads both bookmark stores, resolves wiki ids locally and article ids
 * through repository calls, then calls renderCurrentSegment to decide which list or the empty
 * panel is visible. Diagnosis cases arrive separately from a flow collected while the view is
 * started, and each emission also re-renders. Toggling a star on a bookmark row re-runs
 * loadBookmarks, so the lists and counts refresh together. Every UI method looks views up afresh
 * and returns early when the fragment has no view.
 */
package com.example.androidemptyproject.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.FlowerBaodianRepository
import com.example.androidemptyproject.data.PlantWikiRepository
import com.example.androidemptyproject.data.local.DiagnosisCaseEntity
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.net.base.NetworkResult
import com.example.androidemptyproject.ui.article.ArticleDetailActivity
import com.example.androidemptyproject.ui.expert.DiagnosisCaseDetailActivity
import com.example.androidemptyproject.ui.expert.PlantDiagnosisActivity
import com.example.androidemptyproject.ui.expert.WikiCompareActivity
import com.example.androidemptyproject.ui.plant.PlantDetailActivity
import com.example.androidemptyproject.ui.wiki.WikiDetailActivity
import com.example.androidemptyproject.ui.wiki.WikiListActivity
import com.example.androidemptyproject.util.ArticleBookmarkStore
import com.example.androidemptyproject.util.SystemBars
import com.example.androidemptyproject.util.WikiBookmarkStore

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** 宝典收藏本：百科 / 文章 / 病历三栏 */
class BookmarkFragment : Fragment() {

    /**
     * These repositories need a Context, so they are created in onViewCreated; using one before
     * that throws because the lateinit is unset.
     */
    private lateinit var repo: FlowerBaodianRepository
    private lateinit var wikiRepo: PlantWikiRepository
    private lateinit var localRepo: LocalDataRepository

    /**
     * Index of the visible segment: 0 wiki, 1 article, 2 cases. It lives on the fragment, not the
     * view, so onViewCreated can reselect it after the view is recreated.
     */
    private var currentSegment: Int = 0
    /**
     * Holds the latest emission from the case flow, so the stats line and the empty check can read
     * it without asking the adapter.
     */
    private var diagnosisCases: List<DiagnosisCaseEntity> = emptyList()
    /** The article fetch of the latest load; a newer load cancels it, so it can't resubmit old rows. */
    private var articleJob: Job? = null

    /**
     * Only wiki rows open the wiki detail screen; any other row type passed here is ignored.
     */
    private val wikiAdapter = BookmarkAdapter { row ->
        if (row is BookmarkRow.Wiki) {
            WikiDetailActivity.start(requireContext(), row.id)
        }
    }

    private val articleAdapter = BookmarkAdapter { row ->
        if (row is BookmarkRow.Article) {
            ArticleDetailActivity.start(requireContext(), row.id)
        }
    }

    /**
     * These callbacks call requireContext only when a row is clicked, which happens after the view
     * exists.
     */
    private val caseAdapter = DiagnosisCaseAdapter(
        onOpenCase = { entity -> DiagnosisCaseDetailActivity.start(requireContext(), entity.id) },
        onOpenPlant = { plantId ->
            startActivity(PlantDetailActivity.intent(requireContext(), plantId))
        },
        onOpenCompare = { WikiCompareActivity.start(requireContext()) },
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_bookmarks, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        SystemBars.applyImmersiveTabHeroIfPresent(view)
        repo = FlowerBaodianRepository(requireContext())
        wikiRepo = PlantWikiRepository(requireContext())
        localRepo = LocalDataRepository(requireContext())

        view.findViewById<RecyclerView>(R.id.rv_wiki_bookmarks).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = wikiAdapter
            isNestedScrollingEnabled = false
        }
        view.findViewById<RecyclerView>(R.id.rv_bookmarks).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = articleAdapter
            isNestedScrollingEnabled = false
        }
        view.findViewById<RecyclerView>(R.id.rv_diagnosis_cases).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = caseAdapter
            isNestedScrollingEnabled = false
        }

        // The indices here must match the chip order in selectSegment and the cases in
        // renderCurrentSegment.
        view.findViewById<View>(R.id.seg_wiki).setOnClickListener { selectSegment(0) }
        view.findViewById<View>(R.id.seg_article).setOnClickListener { selectSegment(1) }
        view.findViewById<View>(R.id.seg_cases).setOnClickListener { selectSegment(2) }
        val openWiki = { WikiListActivity.start(requireContext()) }
        // Nullable lookups: if a layout lacks one of these buttons, no listener is set and nothing
        // fails.
        view.findViewById<View>(R.id.btn_go_wiki)?.setOnClickListener { openWiki() }
        view.findViewById<View>(R.id.btn_open_wiki_from_banner)?.setOnClickListener { openWiki() }
        view.findViewById<View>(R.id.btn_go_category)?.setOnClickListener {
            (activity as? MainActivity)?.openBaodianModule("wiki")
        }
        view.findViewById<View>(R.id.btn_go_diagnosis)?.setOnClickListener {
            PlantDiagnosisActivity.start(requireContext())
        }

        // Collection runs only while the view is at least STARTED and restarts each time it
        // returns to STARTED. Each emission replaces the case list, updates the case count and
        // re-renders the current segment.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                localRepo.observeDiagnosisCases().collect { cases ->
                    diagnosisCases = cases
                    view.findViewById<TextView>(R.id.tv_stat_cases).text = "病历 ${cases.size} 份"
                    caseAdapter.submit(cases)
                    renderCurrentSegment()
                }
            }
        }

        // A segment requested by MainActivity before the view existed overrides the remembered
        // one. selectSegment then styles the chips and triggers the first load.
        applyPendingSegment()
        selectSegment(currentSegment)
    }

    /**
     * Reloads on every resume so that bookmarks toggled on other screens appear here. Any pending
     * segment request is applied before the reload.
     */
    override fun onResume() {
        super.onResume()
        applyPendingSegment()
        loadBookmarks()
    }

    /**
     * Public so MainActivity can push a segment change. The consumed value is clamped, so 5
     * becomes 2 and -1 becomes 0. Without a view only the field is set, and onViewCreated applies
     * it later.
     */
    fun applyPendingSegment() {
        (activity as? MainActivity)?.consumePendingBookmarkSegment()?.let {
            currentSegment = it.coerceIn(0, 2)
            if (view != null) selectSegment(currentSegment)
        }
    }

    private fun selectSegment(index: Int) {
        currentSegment = index
        // The field is updated even when no view exists, so a later onViewCreated picks it up.
        val root = view ?: return
        listOf(
            root.findViewById<TextView>(R.id.seg_wiki),
            root.findViewById<TextView>(R.id.seg_article),
            root.findViewById<TextView>(R.id.seg_cases),
        ).forEachIndexed { i, tv ->
            val selected = i == index
            // Resource id 0 clears the background of the unselected chips.
            tv.setBackgroundResource(if (selected) R.drawable.bg_chip_selected else 0)
            tv.setTextColor(ContextCompat.getColor(requireContext(), if (selected) R.color.leaf else R.color.ink_muted))
            tv.paint.isFakeBoldText = selected
        }
        // Switching segment reloads all data, not only the list being shown.
        loadBookmarks()
    }

    private fun loadBookmarks() {
        val root = view ?: return
        articleJob?.cancel()
        val progress = root.findViewById<ProgressBar>(R.id.progress)
        // Sorting gives a display order by id, whatever order the store returns.
        val wikiIds = WikiBookmarkStore.bookmarkedIds().sorted()
        val articleIds = ArticleBookmarkStore.bookmarkedIds().sorted()

        root.findViewById<TextView>(R.id.tv_stat_wiki).text =
            getString(R.string.bookmark_stats_wiki, wikiIds.size)
        root.findViewById<TextView>(R.id.tv_stat_article).text =
            getString(R.string.bookmark_stats_article, articleIds.size)
        // The count comes from the last flow emission, which also updates it as it arrives.
        root.findViewById<TextView>(R.id.tv_stat_cases).text =
            "病历 ${diagnosisCases.size} 份"

        // Ids with no wiki entry are dropped. The shown list can therefore be shorter than the
        // count in the stats line.
        wikiAdapter.submit(
            wikiIds.mapNotNull { id ->
                wikiRepo.byId(id)?.let {
                    BookmarkRow.Wiki(id = id, title = it.name, meta = "${it.type} · ${it.light}")
                }
            },
        )

        // With no article ids there is no network work: the spinner is hidden, the list is
        // cleared, and rendering happens at once.
        if (articleIds.isEmpty()) {
            progress.visibility = View.GONE
            articleAdapter.submit(emptyList())
            renderCurrentSegment()
            return
        }
        // The spinner is shown only when the article segment is visible. Otherwise the fetch runs
        // without it.
        if (currentSegment == 1) progress.visibility = View.VISIBLE
        // Articles are fetched one at a time in id order, and any result other than Success drops
        // that id. The adapter and the spinner change only after every request has finished.
        articleJob = viewLifecycleOwner.lifecycleScope.launch {
            val rows = articleIds.mapNotNull { id ->
                when (val result = repo.article(id)) {
                    is NetworkResult.Success -> BookmarkRow.Article(
                        id = id,
                        title = result.data.title.orEmpty(),
                        category = result.data.categoryName,
                    )
                    else -> null
                }
            }
            articleAdapter.submit(rows)
            progress.visibility = View.GONE
            renderCurrentSegment()
        }
    }

    /**
     * Visibility depends on currentSegment and the current row counts. For example, segment 1 with
     * no article rows shows the empty panel and hides all three lists. Either the empty panel or
     * exactly one list is visible, never both.
     */
    private fun renderCurrentSegment() {
        val root = view ?: return
        val wikiList = root.findViewById<RecyclerView>(R.id.rv_wiki_bookmarks)
        val articleList = root.findViewById<RecyclerView>(R.id.rv_bookmarks)
        val caseList = root.findViewById<RecyclerView>(R.id.rv_diagnosis_cases)
        val empty = root.findViewById<View>(R.id.panel_bookmark_empty)
        val showWiki = currentSegment == 0
        val showArticle = currentSegment == 1
        val hasWikiRows = wikiAdapter.itemCount > 0
        val hasArticleRows = articleAdapter.itemCount > 0
        // Segment 2 checks diagnosisCases rather than caseAdapter, because the collector sets both
        // together.
        val isEmpty = when (currentSegment) {
            0 -> !hasWikiRows
            1 -> !hasArticleRows
            else -> diagnosisCases.isEmpty()
        }
        empty.visibility = if (isEmpty) View.VISIBLE else View.GONE
        wikiList.visibility = if (showWiki && !isEmpty) View.VISIBLE else View.GONE
        articleList.visibility = if (showArticle && !isEmpty) View.VISIBLE else View.GONE
        caseList.visibility = if (currentSegment == 2 && !isEmpty) View.VISIBLE else View.GONE
    }

    /**
     * The added flag is the value returned by the store's toggle call and selects which message is
     * shown.
     */
    private fun toastBookmark(added: Boolean) {
        Toast.makeText(
            requireContext(),
            if (added) R.string.bookmark_added else R.string.bookmark_removed,
            Toast.LENGTH_SHORT,
        ).show()
    }

    /**
     * Declared inner so the toggle handler can call the fragment's toastBookmark and
     * loadBookmarks.
     */
    private inner class BookmarkAdapter(
        private val onOpen: (BookmarkRow) -> Unit,
    ) : RecyclerView.Adapter<BookmarkAdapter.VH>() {

        private var rows: List<BookmarkRow> = emptyList()

        /**
         * Replaces the whole list and calls notifyDataSetChanged with no diffing, so every visible
         * row is bound again.
         */
        fun submit(list: List<BookmarkRow>) {
            rows = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_bookmark_folio, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val row = rows[position]
            // A star click flips the bookmark in the matching store and shows a toast. It then
            // reloads, so the row leaves the list and the counts update.
            holder.bind(row, onOpen) {
                when (row) {
                    is BookmarkRow.Article -> {
                        val added = ArticleBookmarkStore.toggle(row.id)
                        toastBookmark(added)
                    }
                    is BookmarkRow.Wiki -> {
                        val added = WikiBookmarkStore.toggle(row.id)
                        toastBookmark(added)
                    }
                }
                loadBookmarks()
            }
        }

        override fun getItemCount() = rows.size

        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val stripe = itemView.findViewById<View>(R.id.v_type_stripe)
            private val tvTitle = itemView.findViewById<TextView>(R.id.tv_title)
            private val tvMeta = itemView.findViewById<TextView>(R.id.tv_meta)
            private val btnStar = itemView.findViewById<ImageView>(R.id.btn_star)

            /**
             * Every row is drawn as bookmarked, because only bookmarked ids reach this adapter.
             * Listeners are set again on each bind, so a recycled holder never acts on its
             * previous row.
             */
            fun bind(row: BookmarkRow, onOpen: (BookmarkRow) -> Unit, onToggle: () -> Unit) {
                val ctx = itemView.context
                when (row) {
                    is BookmarkRow.Wiki -> {
                        stripe.setBackgroundResource(R.drawable.bg_bookmark_type_wiki)
                        tvTitle.text = row.title
                        tvMeta.text = row.meta
                    }
                    is BookmarkRow.Article -> {
                        stripe.setBackgroundResource(R.drawable.bg_bookmark_type_article)
                        // A blank title falls back to a generic label. A null or blank category
                        // falls back to the section name.
                        tvTitle.text = row.title.ifBlank { ctx.getString(R.string.article_detail) }
                        tvMeta.text = row.category?.takeIf { it.isNotBlank() }
                            ?: ctx.getString(R.string.bookmark_section_article)
                    }
                }
                btnStar.setImageResource(R.drawable.ic_bookmark_star_on)
                btnStar.contentDescription = ctx.getString(R.string.bookmark_remove)
                itemView.setOnClickListener { onOpen(row) }
                btnStar.setOnClickListener { onToggle() }
            }
        }
    }

    /**
     * Wiki ids are strings and article ids are ints, matching the types the two stores return.
     */
    private sealed class BookmarkRow {
        data class Wiki(val id: String, val title: String, val meta: String) : BookmarkRow()
        data class Article(val id: Int, val title: String, val category: String?) : BookmarkRow()
    }

    /**
     * Not inner: it reaches the fragment only through its three callbacks.
     */
    private class DiagnosisCaseAdapter(
        private val onOpenCase: (DiagnosisCaseEntity) -> Unit,
        private val onOpenPlant: (Long) -> Unit,
        private val onOpenCompare: () -> Unit,
    ) : RecyclerView.Adapter<DiagnosisCaseAdapter.VH>() {

        private var items: List<DiagnosisCaseEntity> = emptyList()

        fun submit(list: List<DiagnosisCaseEntity>) {
            items = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_diagnosis_case_card, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            val ctx = holder.itemView.context
            // The part and symptom are joined with no separator between them.
            holder.title.text = "${item.plantName} · ${item.part}${item.symptom}"
            holder.diag.text = "首要病因：${item.topDiagnosis}（隔离 ${item.isolationDays} 天）"
            // A case with no receipt number is labelled as a local record.
            holder.receipt.text = item.syncReceiptNo?.let { "回执单号：$it" } ?: "本地病历存档"
            // Resolved is checked first, so a resolved high-risk case gets the healthy badge. Any
            // riskLevel other than exactly "high" gets the warning badge.
            when {
                item.resolved -> {
                    holder.badge.text = "已痊愈"
                    holder.badge.setBackgroundColor(ContextCompat.getColor(ctx, R.color.badge_healthy_bg))
                    holder.badge.setTextColor(ContextCompat.getColor(ctx, R.color.badge_healthy_text))
                }
                item.riskLevel == "high" -> {
                    holder.badge.text = "高风险"
                    holder.badge.setBackgroundColor(ContextCompat.getColor(ctx, R.color.badge_danger_bg))
                    holder.badge.setTextColor(ContextCompat.getColor(ctx, R.color.badge_danger_text))
                }
                else -> {
                    holder.badge.text = "中低风险"
                    holder.badge.setBackgroundColor(ContextCompat.getColor(ctx, R.color.badge_warning_bg))
                    holder.badge.setTextColor(ContextCompat.getColor(ctx, R.color.badge_warning_text))
                }
            }
            // The plant button shows only when plantId is set, and the click checks for null again
            // before opening.
            holder.btnPlant.visibility = if (item.plantId != null) View.VISIBLE else View.GONE
            holder.btnPlant.setOnClickListener { item.plantId?.let(onOpenPlant) }
            holder.btnCompare.setOnClickListener { onOpenCompare() }
            holder.btnOpen.setOnClickListener { onOpenCase(item) }
            holder.itemView.setOnClickListener { onOpenCase(item) }
        }

        override fun getItemCount() = items.size

        /**
         * The holder only caches view lookups; all binding happens in onBindViewHolder.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.tv_case_title)
            val badge: TextView = v.findViewById(R.id.tv_case_badge)
            val diag: TextView = v.findViewById(R.id.tv_case_diagnosis)
            val receipt: TextView = v.findViewById(R.id.tv_case_receipt)
            val btnPlant: View = v.findViewById(R.id.btn_case_to_plant)
            val btnCompare: View = v.findViewById(R.id.btn_case_to_compare)
            val btnOpen: View = v.findViewById(R.id.btn_case_open)
        }
    }
}
