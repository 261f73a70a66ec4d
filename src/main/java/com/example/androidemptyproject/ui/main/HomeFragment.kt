/*
 * Builds the home screen: a garden-health gauge and alert card, a seasonal banner, three tool
 * shortcuts and one list that shows either local diaries or network care articles. onViewCreated
 * assigns every lateinit view and repository before anything else runs, then starts a flow
 * collector over plants, diagnosis cases and diaries, and a one-shot calendar request. The fields
 * subTab and latestDiaries are shared between the chip clicks, loadFeed and that collector, so
 * they decide which list owns the RecyclerView. FeedAdapter and DiaryAdapter are rebuilt with a
 * fresh list on every bind instead of being updated in place.
 */
package com.example.androidemptyproject.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import coil.Coil
import coil.request.ImageRequest
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.DiaryPlantStatus
import com.example.androidemptyproject.data.FlowerBaodianRepository
import com.example.androidemptyproject.data.SolarTermTips
import com.example.androidemptyproject.data.local.DiagnosisCaseEntity
import com.example.androidemptyproject.data.local.DiaryEntity
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.data.local.StarterExpertSeeder
import com.example.androidemptyproject.domain.GardenHealthCalculator
import com.example.androidemptyproject.net.api.FlowerArticleDto
import com.example.androidemptyproject.net.base.NetworkResult
import com.example.androidemptyproject.ui.article.ArticleDetailActivity
import com.example.androidemptyproject.ui.diary.DiaryDetailActivity
import com.example.androidemptyproject.ui.diary.WriteDiaryActivity
import com.example.androidemptyproject.ui.expert.DiagnosisCaseDetailActivity
import com.example.androidemptyproject.ui.expert.FertilizerCalculatorActivity
import com.example.androidemptyproject.ui.expert.PlantDiagnosisActivity
import com.example.androidemptyproject.ui.expert.WikiCompareActivity
import com.example.androidemptyproject.ui.plant.PlantDetailActivity
import com.example.androidemptyproject.ui.widget.GardenHealthGaugeView
import com.example.androidemptyproject.util.SystemBars
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine

/**
 * All view and repository fields are lateinit and are assigned only in onViewCreated, so no other
 * method may run before it; every coroutine uses viewLifecycleOwner, which ties its work to the
 * view rather than to the fragment.
 */
class HomeFragment : Fragment() {

    private lateinit var repo: FlowerBaodianRepository
    private lateinit var localRepo: LocalDataRepository
    private lateinit var rv: RecyclerView
    private lateinit var gaugeView: GardenHealthGaugeView
    private lateinit var emptyPanel: View
    private lateinit var tvGalleryEmpty: TextView
    /**
     * Index of the selected chip: 0 shows diaries, and any other value takes the article branch in
     * loadFeed. It is read both there and by the flow collector.
     */
    private var subTab = 0
    private var feedSource: List<FlowerArticleDto> = emptyList()
    /**
     * Holds the newest diary emission, so switching back to chip 0 or pulling to refresh can
     * rebind at once instead of waiting for the database flow to emit again.
     */
    private var latestDiaries: List<DiaryEntity> = emptyList()
    /**
     * One formatter instance is handed to every DiaryAdapter; it is only used on the main thread
     * during binding.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        repo = FlowerBaodianRepository(requireContext())
        localRepo = LocalDataRepository(requireContext())
        SystemBars.applySystemBarInsets(view.findViewById(R.id.home_top_header), topInset = true, bottomInset = false, horizontalInclude = false)

        gaugeView = view.findViewById(R.id.gauge_garden_health)
        rv = view.findViewById(R.id.rv_feed)
        emptyPanel = view.findViewById(R.id.empty_feed_panel)
        tvGalleryEmpty = view.findViewById(R.id.tv_gallery_empty)
        val swipe = view.findViewById<SwipeRefreshLayout>(R.id.swipe)
        val subRow = view.findViewById<LinearLayout>(R.id.sub_tab_row)
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.isNestedScrollingEnabled = false
        swipe.setColorSchemeResources(R.color.brand_primary)

        view.findViewById<View>(R.id.tool_diagnosis).setOnClickListener {
            PlantDiagnosisActivity.start(requireContext())
        }
        view.findViewById<View>(R.id.tool_fertilizer).setOnClickListener {
            FertilizerCalculatorActivity.start(requireContext())
        }
        view.findViewById<View>(R.id.tool_compare).setOnClickListener {
            WikiCompareActivity.start(requireContext())
        }

        // The chip's position in this list becomes its subTab value, so reordering the two string
        // resources swaps which chip shows diaries and which shows articles.
        listOf(R.string.expert_tab_notes, R.string.expert_tab_guides).forEachIndexed { index, labelRes ->
            val chip = TextView(requireContext()).apply {
                text = getString(labelRes)
                textSize = 13f
                setPadding(24, 12, 24, 12)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { marginEnd = resources.getDimensionPixelSize(R.dimen.space_sm) }
                // subTab must change before the restyle and the reload, because both read it to
                // choose the highlighted chip and the data source.
                setOnClickListener {
                    subTab = index
                    refreshSubTabStyle(subRow)
                    loadFeed()
                }
            }
            subRow.addView(chip)
        }
        // Runs once after all chips are added, so chip 0 starts highlighted to match the default
        // subTab of 0.
        refreshSubTabStyle(subRow)

        loadSolarAndBanner(view)

        // Seeding runs in its own coroutine so it never delays the observer below; anything it
        // writes reaches the screen through those same flows.
        viewLifecycleOwner.lifecycleScope.launch {
            StarterExpertSeeder.ensureSeeded(requireContext())
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and restarts when it returns, so
            // after WriteDiaryActivity or a detail screen closes, the gauge and diary list rebind
            // from current database contents.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // combine waits until all three flows have emitted once, then re-emits on any
                // change, pairing that change with the latest values of the other two.
                combine(
                    localRepo.observePlants(),
                    localRepo.observeDiagnosisCases(),
                    localRepo.observeDiaries(),
                ) { plants, cases, diaries -> Triple(plants, cases, diaries) }.collect { (plants, cases, diaries) ->
                    bindGardenHealth(view, plants, cases)
                    latestDiaries = diaries
                    // Diaries are always cached but only bound while chip 0 is selected, so a
                    // database change never replaces an article list the user is reading.
                    if (subTab == 0) bindDiaryList(diaries)
                }
            }
        }

        // The spinner is cleared through onDone. On chip 0 that call is synchronous; on the
        // article chip it comes after the network result, whether it succeeded or failed.
        swipe.setOnRefreshListener { loadFeed { swipe.isRefreshing = false } }
        view.findViewById<FloatingActionButton>(R.id.fab_compose).setOnClickListener {
            startActivity(Intent(requireContext(), WriteDiaryActivity::class.java))
        }
        // On first entry subTab is 0 and latestDiaries is still empty, so the empty panel shows
        // until the combined flow delivers its first diaries.
        loadFeed()
    }

    /**
     * Called on every combined emission. It recomputes the whole overview from only the unresolved
     * cases, rewrites the gauge texts and reassigns the alert card's click listener so it captures
     * the newest case and plant.
     */
    private fun bindGardenHealth(
        view: View,
        plants: List<PlantEntity>,
        cases: List<DiagnosisCaseEntity>,
    ) {
        val openCases = cases.filter { !it.resolved }
        val overview = GardenHealthCalculator.computeGardenOverview(plants, openCases)
        // Picks the subtitle in order: no plants at all, then no attention plants, then a count.
        // For example, 5 plants with 2 needing attention gives the count branch with 2.
        val subtitle = when {
            overview.totalCount == 0 -> "待添加盆栽"
            overview.attentionPlants.isEmpty() -> "全园状态良好"
            else -> "${overview.attentionPlants.size} 盆待关注"
        }
        gaugeView.setHealthData(overview.overallScore, "全园健康度", subtitle)
        // Thresholds are checked from the top: a score of 90 takes the first text, 70 the second,
        // and 50 falls to the last.
        view.findViewById<TextView>(R.id.tv_gauge_headline).text = when {
            overview.overallScore >= 85 -> "温室巡检 · 状态优良"
            overview.overallScore >= 65 -> "温室巡检 · 需留意养护"
            else -> "温室巡检 · 请及时处置"
        }
        view.findViewById<TextView>(R.id.tv_gauge_stats).text =
            "共 ${overview.totalCount} 盆 · 健康 ${overview.healthyCount} · 休眠 ${overview.dormantCount} · 待关注 ${overview.sickCount}"
        view.findViewById<TextView>(R.id.tv_gauge_open_cases).text =
            "待复诊病历 ${openCases.size} 份"

        val alertCard = view.findViewById<View>(R.id.card_attention_alert)
        val alertText = view.findViewById<TextView>(R.id.tv_attention_alert)
        val attention = overview.attentionPlants.firstOrNull()
        // Prefers an open case that belongs to the first attention plant; when none matches, or no
        // plant needs attention, it falls back to the first open case of any plant.
        val caseAlert = openCases.firstOrNull { it.plantId == attention?.id } ?: openCases.firstOrNull()
        if (attention == null && caseAlert == null) {
            alertCard.visibility = View.GONE
        } else {
            alertCard.visibility = View.VISIBLE
            // At most two plant names are joined. When no plant needs attention the string is
            // blank and the case's plant name is used instead.
            val names = overview.attentionPlants.take(2).joinToString("、") { it.name }
            alertText.text = "预警：${names.ifBlank { caseAlert?.plantName.orEmpty() }} 状态异常或存在待复诊病历"
            alertCard.setOnClickListener {
                // A matching or fallback case wins over the plant, so the card opens the case
                // detail whenever any open case exists.
                if (caseAlert != null) {
                    DiagnosisCaseDetailActivity.start(requireContext(), caseAlert.id)
                } else if (attention != null) {
                    startActivity(PlantDetailActivity.intent(requireContext(), attention.id))
                }
            }
        }
    }

    private fun refreshSubTabStyle(subRow: LinearLayout) {
        for (i in 0 until subRow.childCount) {
            // The cast relies on subRow holding only the TextView chips added in onViewCreated.
            val chip = subRow.getChildAt(i) as TextView
            val selected = i == subTab
            chip.setBackgroundResource(if (selected) R.drawable.bg_chip_selected else R.drawable.bg_chip_outline)
            chip.setTextColor(
                ContextCompat.getColor(requireContext(), if (selected) R.color.leaf else R.color.ink_muted),
            )
        }
    }

    private fun loadSolarAndBanner(view: View) {
        // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12 for the banner title and the
        // calendar query.
        val month = Calendar.getInstance().get(Calendar.MONTH) + 1
        val term = SolarTermTips.currentTerm()
        val tvBannerTitle = view.findViewById<TextView>(R.id.tv_banner_title)
        val tvBannerBody = view.findViewById<TextView>(R.id.tv_banner_body)
        val tvTermName = view.findViewById<TextView>(R.id.tv_solar_term_name)
        val tvTermTip = view.findViewById<TextView>(R.id.tv_solar_term_tip)

        tvBannerTitle.text = "${month}月华北养护指南"
        // Set before the request so the banner has text at once; it stays as is if the call does
        // not return Success or returns no rows.
        tvBannerBody.text = term.flowerQuote
        tvTermName.text = "${term.name} · ${SolarTermTips.subtitleForFlower(term)}"
        tvTermTip.text = "${term.flowerQuote}\n${term.vegQuote}"

        viewLifecycleOwner.lifecycleScope.launch {
            when (val cal = repo.calendar("flower_calendar", month, "华北")) {
                is NetworkResult.Success -> {
                    val row = cal.data.firstOrNull()
                    if (row != null) {
                        // Blank or dash entries are dropped. Sowing "3月" with planting "—" gives
                        // only the sowing part; if both are dropped, extra is blank and the flower
                        // quote stays.
                        val extra = listOfNotNull(
                            row.sowing?.takeIf { it.isNotBlank() && it != "—" }?.let { "播种：$it" },
                            row.planting?.takeIf { it.isNotBlank() && it != "—" }?.let { "栽种：$it" },
                        ).joinToString(" · ")
                        tvBannerBody.text = extra.ifBlank { term.flowerQuote }
                    }
                }
                else -> Unit
            }
        }
    }

    /**
     * Chip 0 rebinds cached diaries without any I/O; any other chip fetches one page of 20 care
     * articles. onDone is invoked on both paths, and for any result kind, so a refresh spinner
     * never stays on.
     */
    private fun loadFeed(onDone: (() -> Unit)? = null) {
        if (subTab == 0) {
            bindDiaryList(latestDiaries)
            onDone?.invoke()
            return
        }
            // A Failure shows the empty panel, while result kinds other than Success and Failure
            // leave the current list untouched, as does any result once the diary chip is back.
            viewLifecycleOwner.lifecycleScope.launch {
                val r = repo.articles("care", pageSize = 20)
                if (subTab != 0) when (r) {
                    is NetworkResult.Success -> {
                        feedSource = r.data.items
                        bindArticleList(feedSource)
                    }
                    is NetworkResult.Failure -> bindArticleList(emptyList())
                    else -> Unit
                }
                onDone?.invoke()
            }
    }

    /**
     * Each non-empty call installs a new adapter over the given list rather than updating the
     * previous one.
     */
    private fun bindArticleList(items: List<FlowerArticleDto>) {
        if (items.isEmpty()) {
            emptyPanel.visibility = View.VISIBLE
            tvGalleryEmpty.text = "暂无导读文章，点右上角或切换笔记查看"
            rv.visibility = View.GONE
            return
        }
        emptyPanel.visibility = View.GONE
        rv.visibility = View.VISIBLE
        rv.adapter = FeedAdapter(items) { id ->
            ArticleDetailActivity.start(requireContext(), id)
        }
    }

    /**
     * On an empty list the adapter is also cleared, so no stale rows remain attached while the
     * empty panel shows.
     */
    private fun bindDiaryList(items: List<DiaryEntity>) {
        if (items.isEmpty()) {
            emptyPanel.visibility = View.VISIBLE
            tvGalleryEmpty.text = getString(R.string.diary_gallery_empty)
            rv.visibility = View.GONE
            rv.adapter = null
            return
        }
        emptyPanel.visibility = View.GONE
        rv.visibility = View.VISIBLE
        rv.adapter = DiaryAdapter(items, dateFormat) { diary ->
            DiaryDetailActivity.start(requireContext(), diary.id)
        }
    }

    /**
     * Binds a fixed list with no diffing; new data arrives only as a whole new adapter built in
     * bindArticleList.
     */
    private class FeedAdapter(
        private val items: List<FlowerArticleDto>,
        private val onClick: (Int) -> Unit,
    ) : RecyclerView.Adapter<FeedAdapter.VH>() {

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val title = v.findViewById<TextView>(R.id.tv_title)
            val cover = v.findViewById<ImageView>(R.id.iv_cover)
            val author = v.findViewById<TextView>(R.id.tv_author)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_feed_plain, parent, false)
            return VH(v)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.title.text = item.title
            // The summary fills the author line when it has visible text; a null or blank summary
            // falls back to the official-author string.
            holder.author.text = item.summary?.takeIf { it.isNotBlank() }
                ?: holder.itemView.context.getString(R.string.diary_official_author)
            val url = item.coverUrl
            // Visibility is set on every bind because holders are recycled; a row without a URL
            // must hide a cover left visible by an earlier row.
            if (!url.isNullOrBlank()) {
                holder.cover.visibility = View.VISIBLE
                val iv = holder.cover
                Coil.imageLoader(iv.context).enqueue(
                    ImageRequest.Builder(iv.context).data(url).target(iv).build(),
                )
            } else {
                holder.cover.visibility = View.GONE
            }
            holder.itemView.setOnClickListener { onClick(item.id) }
        }
    }

    /**
     * cover, thumb and snippet are looked up as nullable, and binding skips any of them that the
     * layout does not contain.
     */
    private class DiaryAdapter(
        private val items: List<DiaryEntity>,
        private val dateFormat: SimpleDateFormat,
        private val onClick: (DiaryEntity) -> Unit,
    ) : RecyclerView.Adapter<DiaryAdapter.VH>() {

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val title = v.findViewById<TextView>(R.id.tv_title)
            val author = v.findViewById<TextView>(R.id.tv_author)
            val cover = v.findViewById<ImageView?>(R.id.iv_cover)
            val thumb = v.findViewById<ImageView?>(R.id.iv_diary_thumb)
            val snippet = v.findViewById<TextView?>(R.id.tv_snippet)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_diary_excerpt, parent, false)
            return VH(v)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val diary = items[position]
            val ctx = holder.itemView.context
            holder.title.text = diary.title
            // Only the first line of the content is previewed; empty content gives an empty
            // snippet, which hides the snippet view.
            val snippet = diary.content.lineSequence().firstOrNull().orEmpty()
            val date = dateFormat.format(Date(diary.createdAt))
            val plantLabel = DiaryPlantStatus.label(ctx, diary.plantStatus)
            // Tags are split on "、", so "多肉、浇水" gives "多肉"; null tags give an empty string.
            val firstTag = diary.tags?.substringBefore("、").orEmpty()
            // Plant status wins over the first tag; neither is shown when both are missing
            val suffix = when {
                plantLabel != null -> " · $plantLabel"
                firstTag.isNotBlank() -> " · $firstTag"
                else -> ""
            }
            // The line reads: self-author label, then the formatted creation time, then the
            // suffix, e.g. label · 2024-05-01 09:30 · tag.
            holder.author.text = "${ctx.getString(R.string.diary_author_self)} · $date$suffix"
            holder.snippet?.apply {
                if (snippet.isNotBlank()) {
                    visibility = View.VISIBLE
                    text = snippet
                } else {
                    visibility = View.GONE
                }
            }
            val uri = diary.imageUri
            // Cover and thumb are exclusive: an image URI shows the loaded cover, while a missing
            // one shows the thumb view instead.
            if (!uri.isNullOrBlank()) {
                holder.cover?.visibility = View.VISIBLE
                holder.cover?.let { iv ->
                    Coil.imageLoader(iv.context).enqueue(
                        ImageRequest.Builder(iv.context).data(uri).target(iv).build(),
                    )
                }
                holder.thumb?.visibility = View.GONE
            } else {
                holder.cover?.visibility = View.GONE
                holder.thumb?.visibility = View.VISIBLE
            }
            holder.itemView.setOnClickListener { onClick(diary) }
        }
    }
}
