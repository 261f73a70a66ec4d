/*
 * Drives a browse screen with four modules: a local plant wiki, care categories, a flower calendar
 * and a vegetable calendar. At startup, the module row is loaded from the repository, or from a
 * fixed fallback list. Selecting a module switches which lists and headers are visible, then loads
 * that module's data. Wiki mode filters the local wiki by search text and filter chips. Care mode
 * groups care categories into a type grid. The calendar modes load rows for the selected region
 * and show twelve month tiles. The selected module, the filter flags and the region live in fields
 * that the click handlers change before redrawing.
 */
package com.example.androidemptyproject.ui.main

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.CareParentTypeLabels
import com.example.androidemptyproject.data.CareTypeIcons
import com.example.androidemptyproject.data.FlowerBaodianRepository
import com.example.androidemptyproject.data.PlantWikiEntry
import com.example.androidemptyproject.data.PlantWikiRepository
import com.example.androidemptyproject.data.RegionClimate
import com.example.androidemptyproject.data.SolarTermTips
import com.example.androidemptyproject.net.api.FlowerCalendarRowDto
import com.example.androidemptyproject.net.api.FlowerCategoryDto
import com.example.androidemptyproject.net.api.FlowerModuleDto
import com.example.androidemptyproject.net.base.NetworkResult
import com.example.androidemptyproject.ui.baodian.BaodianCalendarHelper
import com.example.androidemptyproject.ui.baodian.BaodianModuleBinder
import com.example.androidemptyproject.ui.baodian.BaodianPlantListActivity
import com.example.androidemptyproject.ui.baodian.CalendarMonthActivity
import com.example.androidemptyproject.ui.expert.WikiCompareActivity
import com.example.androidemptyproject.ui.wiki.WikiDetailActivity
import com.example.androidemptyproject.util.ExpertSyncStore
import com.example.androidemptyproject.util.FeaturePrefs
import com.example.androidemptyproject.util.SystemBars
import com.example.androidemptyproject.util.WikiBookmarkStore

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CategoryFragment : Fragment() {

    private lateinit var moduleRow: LinearLayout
    private lateinit var wikiFilterRow: LinearLayout
    private lateinit var typeScroll: HorizontalScrollView
    private lateinit var typeRow: LinearLayout
    private lateinit var rvL2: RecyclerView
    private lateinit var rvL3: RecyclerView
    private lateinit var rvWikiCards: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var etSearch: EditText
    private lateinit var calendarHeader: View
    private lateinit var btnOpenCompare: TextView
    /**
     * Nullable because this view may be absent from the layout; every use goes through ?.apply, so
     * a missing view only skips the hint text.
     */
    private var tvSelectedHint: TextView? = null

    private lateinit var repo: FlowerBaodianRepository
    private lateinit var wikiRepo: PlantWikiRepository

    /**
     * Code of the active module; every isWiki/isCare/isCal check reads it. It starts as "wiki",
     * and loadModules re-selects it once the module row is bound.
     */
    private var currentModule = "wiki"
    private var allCategories: List<FlowerCategoryDto> = emptyList()
    /**
     * Region key sent to repo.calendar and RegionClimate.info; only the region chips change it,
     * and it survives switching between the two calendar modules.
     */
    private var calendarRegion = "华北"
    private var calendarRows: List<FlowerCalendarRowDto> = emptyList()
    /**
     * Care categories fetched on each loadCalendar run, used only to resolve plant names in
     * calendar rows to category ids.
     */
    private var careLookupForCalendar: List<FlowerCategoryDto> = emptyList()
    private var calendarCategoryIdsWithArticles: Set<Int> = emptySet()
    /**
     * The care or calendar load in flight. Choosing a module or a region cancels it, so a late
     * result can't bind rows of another module or region.
     */
    private var contentJob: Job? = null
    /**
     * The wiki filters combine with AND in search; filterLight is null, "sun" or "shade", so the
     * two light chips can never be active together.
     */
    private var filterColdHardy = false
    private var filterLight: String? = null
    private var filterPetSafe = false

    /**
     * Must be the same value in bind and updateSelection, so the binder styles and re-selects the
     * row consistently.
     */
    private val browseStyle = "folio_ttb_hub"

    /**
     * Built with the fragment, but its callbacks only run from bound rows, after onViewCreated has
     * set wikiRepo. Toggling a star refreshes the list so the row's star label is redrawn.
     * addCompareCandidate returns the filled slot ids; a null second id means only slot A holds a
     * plant. The first name falls back to the tapped entry when the repository has no entry for
     * that id.
     */
    private val wikiAdapter = WikiBrowseAdapter(
        onOpen = { entry -> WikiDetailActivity.start(requireContext(), entry.id) },
        onToggleStar = { entry ->
            val saved = WikiBookmarkStore.toggle(entry.id)
            Toast.makeText(
                requireContext(),
                if (saved) R.string.bookmark_added else R.string.bookmark_removed,
                Toast.LENGTH_SHORT,
            ).show()
            refreshWikiList()
        },
        onAddCompare = { entry ->
            val (first, second) = ExpertSyncStore.addCompareCandidate(entry.id)
            val a = wikiRepo.byId(first)?.name ?: entry.name
            val b = second?.let { wikiRepo.byId(it)?.name }
            updateCompareButton()
            val msg = if (b != null) {
                "已加入对比槽：$a vs $b（点右上角「对比台」查看）"
            } else {
                "已加入对比 A：$a，请再选一株即可对比"
            }
            Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
        },
    )

    /**
     * Icon per module code, handed to the module binder together with the module list.
     */
    private val moduleIcon = mapOf(
        "wiki" to R.drawable.ic_mod_wiki,
        "care" to R.drawable.ic_mod_care,
        "flower_calendar" to R.drawable.ic_mod_flower_cal,
        "veg_calendar" to R.drawable.ic_mod_veg_cal,
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_category, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        SystemBars.applyImmersiveTabHeroIfPresent(view)
        // Both repositories need a context, so they are created here; onResume checks wikiRepo
        // before using them.
        repo = FlowerBaodianRepository(requireContext())
        wikiRepo = PlantWikiRepository(requireContext())
        moduleRow = view.findViewById(R.id.module_row)
        wikiFilterRow = view.findViewById(R.id.wiki_filter_row)
        typeScroll = view.findViewById(R.id.type_scroll)
        typeRow = view.findViewById(R.id.type_row)
        rvL2 = view.findViewById(R.id.rv_l2)
        rvL3 = view.findViewById(R.id.rv_l3)
        rvWikiCards = view.findViewById(R.id.rv_wiki_cards)
        progress = view.findViewById(R.id.progress)
        etSearch = view.findViewById(R.id.et_search)
        calendarHeader = view.findViewById(R.id.calendar_header)
        btnOpenCompare = view.findViewById(R.id.btn_open_compare)
        tvSelectedHint = view.findViewById(R.id.tv_selected_hint)

        rvWikiCards.layoutManager = LinearLayoutManager(requireContext())
        rvWikiCards.adapter = wikiAdapter

        // The dismissal is stored through FeaturePrefs, so updateSolarCard keeps the card hidden
        // on later calendar visits as well.
        calendarHeader.findViewById<View>(R.id.btn_close_solar).setOnClickListener {
            FeaturePrefs.dismissSolarCard()
            calendarHeader.findViewById<View>(R.id.card_solar).visibility = View.GONE
        }
        btnOpenCompare.setOnClickListener {
            WikiCompareActivity.start(requireContext())
        }
        // Shows the compare count right away from ExpertSyncStore, before any module has loaded.
        updateCompareButton()

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Typing non-blank text in another module jumps to wiki, which refreshes the list
                // itself. In wiki, every edit refreshes. Clearing the text in another module does
                // nothing.
                if (!etSearch.text.isNullOrBlank() && !isWiki()) selectModule("wiki")
                else if (isWiki()) refreshWikiList()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Chips are built synchronously, before the module list arrives from the asynchronous
        // loadModules.
        rebuildWikiFilterChips()
        loadModules()
    }

    override fun onResume() {
        super.onResume()
        // Guards the lateinit fields in case onViewCreated has not run. The compare label and the
        // wiki list are re-read so that store changes made on other screens appear on return.
        if (::wikiRepo.isInitialized) {
            updateCompareButton()
            if (isWiki()) refreshWikiList()
        }
    }

    /**
     * Does nothing unless the host is MainActivity with a pending module; the pending value is
     * consumed, so it applies only once. It runs after the module row is bound.
     */
    fun applyPendingModule() {
        (activity as? MainActivity)?.consumePendingBaodianModule()?.let { selectModule(it) }
    }

    private fun updateCompareButton() {
        // Counts only non-null compare slots; one chosen plant gives "对比台(1)", none gives the
        // plain label.
        val selected = ExpertSyncStore.getCompareSelection().toList().filterNotNull()
        btnOpenCompare.text = if (selected.isEmpty()) "对比台" else "对比台(${selected.size})"
    }

    /**
     * Every tap rebuilds all chips, so each chip's active style is recomputed from the flags. "全部"
     * is active only when no filter is set, and tapping it clears all three filters.
     */
    private fun rebuildWikiFilterChips() {
        wikiFilterRow.removeAllViews()
        val chips = listOf(
            "全部" to (!filterColdHardy && filterLight == null && !filterPetSafe),
            "耐寒" to filterColdHardy,
            "喜阳" to (filterLight == "sun"),
            "散射耐阴" to (filterLight == "shade"),
            "宠物安全" to filterPetSafe,
        )
        // The click handler switches on idx, so the order of the chips list must match the when
        // branches below.
        chips.forEachIndexed { idx, (label, active) ->
            val chip = TextView(requireContext()).apply {
                text = label
                textSize = 12f
                setPadding(22, 10, 22, 10)
                setBackgroundResource(
                    if (active) R.drawable.bg_chip_selected else R.drawable.bg_chip_outline,
                )
                setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        if (active) R.color.leaf else R.color.ink_muted,
                    ),
                )
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { marginEnd = resources.getDimensionPixelSize(R.dimen.space_sm) }
                setOnClickListener {
                    when (idx) {
                        0 -> {
                            filterColdHardy = false
                            filterLight = null
                            filterPetSafe = false
                        }
                        1 -> filterColdHardy = !filterColdHardy
                        // Tapping the active light chip clears it; tapping the other light chip
                        // replaces the value, for example "shade" becomes "sun".
                        2 -> filterLight = if (filterLight == "sun") null else "sun"
                        3 -> filterLight = if (filterLight == "shade") null else "shade"
                        4 -> filterPetSafe = !filterPetSafe
                    }
                    rebuildWikiFilterChips()
                    // A filter tap from a non-wiki module switches to wiki, and selectModule
                    // refreshes the list there; in wiki it refreshes directly.
                    if (!isWiki()) selectModule("wiki")
                    else refreshWikiList()
                }
            }
            wikiFilterRow.addView(chip)
        }
    }

    private fun isWiki() = currentModule == "wiki"

    private fun isCare() = currentModule == "care"

    /**
     * Both calendar codes count as calendar mode. A server code matching none of these checks only
     * updates the selection and hides the calendar header.
     */
    private fun isCal() =
        currentModule == "flower_calendar" ||
            currentModule == "veg_calendar"

    private fun loadModules() {
        // Launched in the view lifecycle scope, so it is cancelled when the view is destroyed. On
        // failure, the fixed four codes are bound instead, so the row is never left unbuilt.
        viewLifecycleOwner.lifecycleScope.launch {
            progress.visibility = View.VISIBLE
            when (val r = repo.modules()) {
                is NetworkResult.Success -> bindModules(r.data.map { applyModuleLabel(it) })
                is NetworkResult.Failure -> bindModules(defaultModules())
            }
            progress.visibility = View.GONE
            // Re-applies currentModule only after the row exists, so updateSelection has views to
            // mark; a pending module from the activity may then override it.
            selectModule(currentModule)
            applyPendingModule()
        }
    }

    /**
     * Fallback module DTOs carry empty strings and 0 until applyModuleLabel fills in the label.
     */
    private fun defaultModules() = listOf(
        "wiki",
        "care",
        "flower_calendar",
        "veg_calendar",
    ).map { code -> applyModuleLabel(FlowerModuleDto(code, "", "", 0)) }

    private fun applyModuleLabel(m: FlowerModuleDto): FlowerModuleDto {
        // Unknown codes return the DTO unchanged through the early return inside when; only the
        // four known codes get a localized label.
        val labelRes = when (m.code) {
            "wiki" -> R.string.mod_label_wiki
            "care" -> R.string.mod_label_care
            "flower_calendar" -> R.string.mod_label_flower_cal
            "veg_calendar" -> R.string.mod_label_veg_cal
            else -> return m
        }
        val label = getString(labelRes)
        // The localized label is written into both positional properties that follow the code.
        return m.copy(m.code, label, label)
    }

    private fun bindModules(items: List<FlowerModuleDto>) {
        BaodianModuleBinder.bind(browseStyle, moduleRow, items, layoutInflater, moduleIcon) {
            selectModule(it)
        }
    }

    /**
     * currentModule is set first because the visibility and branch checks below all read it.
     */
    private fun selectModule(code: String) {
        currentModule = code
        contentJob?.cancel()
        BaodianModuleBinder.updateSelection(moduleRow, code, browseStyle)

        calendarHeader.visibility = if (isCal()) View.VISIBLE else View.GONE

        when {
            isWiki() -> showWikiMode()
            isCare() -> loadCare()
            isCal() -> {
                // The climate strip and solar card are filled before the asynchronous calendar
                // load, so the header shows content while rows are fetched.
                updateClimateStrip()
                updateSolarCard()
                loadCalendar(code)
            }
        }
    }

    /**
     * The wiki list is filled synchronously from the local repository, so the spinner is hidden
     * immediately and the care and calendar lists are hidden.
     */
    private fun showWikiMode() {
        progress.visibility = View.GONE
        typeScroll.visibility = View.GONE
        rvL2.visibility = View.GONE
        rvL3.visibility = View.GONE
        rvWikiCards.visibility = View.VISIBLE
        refreshWikiList()
    }

    private fun refreshWikiList() {
        val q = etSearch.text?.toString().orEmpty()
        // Combines the search text with the three filter fields; an empty query leaves only the
        // filters.
        val list = wikiRepo.search(
            query = q,
            coldHardyOnly = filterColdHardy,
            lightFilter = filterLight,
            petSafeOnly = filterPetSafe,
        )
        wikiAdapter.submit(list)
        tvSelectedHint?.apply {
            // Shows matches over the total, for example 12 of 80 entries gives "匹配 12 / 80 种".
            text = "本地百科图鉴（离线可用）· 匹配 ${list.size} / ${wikiRepo.all().size} 种"
            visibility = View.VISIBLE
        }
    }

    private fun loadCare() {
        rvWikiCards.visibility = View.GONE
        contentJob = viewLifecycleOwner.lifecycleScope.launch {
            progress.visibility = View.VISIBLE
            // On failure the categories are emptied, so the grid shows no types rather than the
            // previous results.
            when (val r = repo.categories("care")) {
                is NetworkResult.Success -> { allCategories = r.data; bindCareTypes() }
                is NetworkResult.Failure -> { allCategories = emptyList(); bindCareTypes() }
            }
            progress.visibility = View.GONE
        }
    }

    private fun bindCareTypes() {
        // Groups categories by their parent-type key. For example, five categories, three under
        // key A and two under key B, produce two tiles with counts 3 and 2, in the order given by
        // sortKeys.
        val typed = allCategories.groupBy { CareParentTypeLabels.groupKey(it.parentTypeValue) }
        val items = CareParentTypeLabels.sortKeys(typed.keys).map { key ->
            LabelCount(key, CareParentTypeLabels.label(key), typed[key]?.size ?: 0)
        }

        typeScroll.visibility = View.GONE
        rvL3.visibility = View.GONE
        rvL2.visibility = View.VISIBLE
        tvSelectedHint?.apply {
            text = getString(R.string.baodian_care_types_hint)
            visibility = View.VISIBLE
        }

        rvL2.layoutManager = GridLayoutManager(requireContext(), 3)
        // Passes null as the selected key, so no tile is highlighted. The click looks up the
        // tile's label again and falls back to the label helper for the key.
        rvL2.adapter = LabelAdapter(R.layout.item_care_type_folio, items, null) { key ->
            val label = items.find { it.key == key }?.label ?: CareParentTypeLabels.label(key)
            BaodianPlantListActivity.start(requireContext(), key, label)
        }
    }

    private fun loadCalendar(moduleCode: String) {
        rvWikiCards.visibility = View.GONE
        contentJob?.cancel()
        contentJob = viewLifecycleOwner.lifecycleScope.launch {
            progress.visibility = View.VISIBLE
            // The care list is fetched first because the plant-name-to-id lookup below needs it;
            // if it fails, the lookup is empty but the calendar still loads.
            careLookupForCalendar = when (val care = repo.categories("care")) {
                is NetworkResult.Success -> care.data
                is NetworkResult.Failure -> emptyList()
            }
            when (val r = repo.calendar(moduleCode, regionName = calendarRegion)) {
                is NetworkResult.Success -> {
                    // Rows are sorted by month; bindMonths looks them up by month number, not by
                    // position.
                    calendarRows = r.data.sortedBy { it.month }
                    val names = calendarRows.flatMap { BaodianCalendarHelper.plantNamesInRow(it) }
                    val ids = BaodianCalendarHelper.categoryIdsForPlantNames(names, careLookupForCalendar)
                    calendarCategoryIdsWithArticles = BaodianCalendarHelper.loadCategoryIdsWithArticles(repo, ids)
                    bindCalendarChrome()
                    bindMonths()
                }
                is NetworkResult.Failure -> {
                    // On failure all twelve month tiles still appear, each with the empty-month
                    // summary.
                    calendarRows = emptyList()
                    bindCalendarChrome()
                    bindMonths()
                }
            }
            progress.visibility = View.GONE
        }
    }

    private fun bindCalendarChrome() {
        typeScroll.visibility = View.VISIBLE
        rvL3.visibility = View.GONE
        rvL2.visibility = View.VISIBLE
        tvSelectedHint?.apply {
            text = getString(R.string.baodian_calendar_months_hint)
            visibility = View.VISIBLE
        }
        // The label is the region's emoji, a space and the region code; a region without climate
        // info gets only a leading space.
        val items = FlowerBaodianRepository.REGIONS.map { code ->
            code to "${RegionClimate.info(code)?.emoji.orEmpty()} $code"
        }
        // Choosing a region updates the climate strip at once, then reloads the whole calendar for
        // the current module with that region.
        bindChips(items, calendarRegion) {
            calendarRegion = it
            updateClimateStrip()
            loadCalendar(currentModule)
        }
    }

    private fun bindMonths() {
        // There are always twelve tiles. The key is the month number as text, the count is 0, and
        // the summary comes from the first row whose month matches, or null.
        val items = (1..12).map { m ->
            val row = calendarRows.find { it.month == m }
            LabelCount(m.toString(), getString(R.string.calendar_month_short, m), 0, monthSummary(row))
        }
        rvL2.visibility = View.VISIBLE
        rvL3.visibility = View.GONE
        rvL2.layoutManager = GridLayoutManager(requireContext(), 3)
        // The click parses the key back to Int, which holds because every key comes from the range
        // 1..12.
        rvL2.adapter = LabelAdapter(R.layout.item_calendar_month_folio, items, null) { key ->
            CalendarMonthActivity.start(requireContext(), currentModule, calendarRegion, key.toInt())
        }
    }

    private fun monthSummary(row: FlowerCalendarRowDto?): String {
        if (row == null) return getString(R.string.baodian_empty_month)
        // Null sowing or planting values are dropped, as are blank values and the "—" placeholder.
        // For example, sowing "A" with planting "—" gives just "A".
        val parts = listOfNotNull(row.sowing, row.planting).map { it.trim() }.filter { it.isNotEmpty() && it != "—" }
        val text = parts.joinToString("、")
        return when {
            // Joined text over 16 characters is cut to its first 16 plus "…". A row with nothing
            // left after filtering shows the month-open string instead.
            text.length > 16 -> text.take(16) + "…"
            text.isNotEmpty() -> text
            else -> getString(R.string.baodian_month_open)
        }
    }

    /**
     * Rebuilds the whole chip row each time. Unselected chips get background resource 0, which
     * clears any earlier selected background.
     */
    private fun bindChips(items: List<Pair<String, String>>, selected: String, onClick: (String) -> Unit) {
        typeRow.removeAllViews()
        items.forEach { (key, label) ->
            val tv = TextView(requireContext()).apply {
                text = label
                textSize = 13f
                setPadding(20, 12, 20, 12)
                val on = key == selected
                setBackgroundResource(if (on) R.drawable.bg_chip_selected else 0)
                setTextColor(ContextCompat.getColor(requireContext(), if (on) R.color.leaf else R.color.ink_muted))
                minHeight = resources.getDimensionPixelSize(R.dimen.min_touch)
                gravity = Gravity.CENTER
                setOnClickListener { onClick(key) }
            }
            typeRow.addView(tv)
        }
    }

    private fun updateClimateStrip() {
        // Shows provinces on one line and climate on the next; an unknown region leaves the strip
        // empty.
        val info = RegionClimate.info(calendarRegion)
        calendarHeader.findViewById<TextView>(R.id.tv_climate).text =
            info?.let { "${it.provinces}\n${it.climate}" }.orEmpty()
    }

    private fun updateSolarCard() {
        val term = SolarTermTips.currentTerm()
        // Any calendar module other than "flower_calendar" takes the vegetable background,
        // subtitle and quote.
        val isFlower = currentModule == "flower_calendar"
        val card = calendarHeader.findViewById<View>(R.id.card_solar)
        card.setBackgroundResource(if (isFlower) R.drawable.bg_solar_card_flower else R.drawable.bg_solar_card_veg)
        // Re-checks the stored dismissal on every calendar selection, so a closed card stays
        // closed.
        card.visibility = if (FeaturePrefs.isSolarCardDismissed()) View.GONE else View.VISIBLE
        calendarHeader.findViewById<TextView>(R.id.tv_solar_title).text = term.name
        calendarHeader.findViewById<TextView>(R.id.tv_solar_sub).text =
            if (isFlower) SolarTermTips.subtitleForFlower(term) else SolarTermTips.subtitleForVeg(term)
        calendarHeader.findViewById<TextView>(R.id.tv_solar_quote).text =
            if (isFlower) term.flowerQuote else term.vegQuote
    }

    /**
     * Declared inner so binding can use the fragment's layoutInflater, getString, requireContext
     * and currentModule. The layout resource passed in chooses the binding branch; any other
     * layout only sets the name.
     */
    private inner class LabelAdapter(
        private val layout: Int,
        private val items: List<LabelCount>,
        private val selectedKey: String?,
        private val onClick: (String) -> Unit,
    ) : RecyclerView.Adapter<LabelAdapter.VH>() {

        /**
         * Only tv_name is required; the other views are nullable because the care-type and month
         * layouts contain different subsets.
         */
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.tv_name)
            val meta: TextView? = v.findViewById(R.id.tv_meta)
            val emoji: TextView? = v.findViewById(R.id.tv_emoji)
            val monthNum: TextView? = v.findViewById(R.id.tv_month_num)
            val cardInner: View? = v.findViewById(R.id.card_inner)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(layoutInflater.inflate(layout, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            // Both call sites pass null as selectedKey, so selected is false there.
            val selected = item.key == selectedKey
            when (layout) {
                R.layout.item_care_type_folio -> bindCareTypeFolio(holder, item, selected)
                R.layout.item_calendar_month_folio -> bindCalendarMonthFolio(holder, item)
                else -> holder.name.text = item.label
            }
            holder.itemView.setOnClickListener { onClick(item.key) }
        }

        private fun bindCareTypeFolio(holder: VH, item: LabelCount, selected: Boolean) {
            holder.emoji?.text = CareTypeIcons.emoji(item.key)
            holder.name.text = item.label
            val root = holder.cardInner
            // The count badge is looked up on every bind. A count of 0 hides it, and because
            // recycled holders may still show an earlier count, both branches set visibility.
            val badge = holder.itemView.findViewById<TextView>(R.id.tv_count_badge)
            if (item.count > 0) {
                badge?.text = getString(R.string.baodian_folio_type_count, item.count)
                badge?.visibility = View.VISIBLE
            } else {
                badge?.visibility = View.GONE
            }
            holder.meta?.visibility = View.GONE
            root?.setBackgroundResource(
                if (selected) R.drawable.bg_folio_care_ticket_selected else R.drawable.bg_folio_care_ticket,
            )
            holder.name.setTextColor(
                ContextCompat.getColor(requireContext(), if (selected) R.color.leaf_dark else R.color.ink),
            )
        }

        private fun bindCalendarMonthFolio(holder: VH, item: LabelCount) {
            // Reads currentModule at bind time, so tiles bound after a module switch take the new
            // module's colors.
            val flower = currentModule == "flower_calendar"
            holder.cardInner?.setBackgroundResource(
                if (flower) R.drawable.bg_folio_month_flower else R.drawable.bg_folio_month_veg,
            )
            holder.monthNum?.text = item.key
            holder.name.text = item.label
            // The month number view shows the key, and the label is set but hidden. The meta line
            // appears only when the summary is not blank.
            holder.name.visibility = View.GONE
            holder.meta?.text = item.extra
            holder.meta?.visibility = if (item.extra.isNotBlank()) View.VISIBLE else View.GONE
            val numColor = if (flower) R.color.leaf else R.color.bloom
            holder.monthNum?.setTextColor(ContextCompat.getColor(requireContext(), numColor))
        }

        override fun getItemCount() = items.size
    }

    /**
     * key is what click callbacks receive, count drives the care badge, and extra carries the
     * month summary.
     */
    private data class LabelCount(
        val key: String,
        val label: String,
        val count: Int,
        val extra: String = "",
    )

    /**
     * Not inner, so it holds no fragment reference; all actions go through the three callbacks
     * supplied by the fragment.
     */
    private class WikiBrowseAdapter(
        private val onOpen: (PlantWikiEntry) -> Unit,
        private val onToggleStar: (PlantWikiEntry) -> Unit,
        private val onAddCompare: (PlantWikiEntry) -> Unit,
    ) : RecyclerView.Adapter<WikiBrowseAdapter.VH>() {
        private var items: List<PlantWikiEntry> = emptyList()

        fun submit(list: List<PlantWikiEntry>) {
            items = list
            // Replaces the list and redraws every row; there is no item-level diffing.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_wiki_browse_card, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val e = items[position]
            val ctx = holder.itemView.context
            // The alias is appended in full-width parentheses only when it is not blank.
            holder.name.text = if (e.alias.isNotBlank()) "${e.name}（${e.alias}）" else e.name
            holder.meta.text =
                "${e.type} · ${e.difficulty} · ${e.light} · ${e.temp}"
            holder.intro.text = e.intro
            // Both branches set the text and both colors, because a recycled holder may carry the
            // other badge style.
            if (e.petToxic) {
                holder.petBadge.text = "宠物慎用"
                holder.petBadge.setBackgroundColor(
                    ContextCompat.getColor(ctx, R.color.badge_warning_bg),
                )
                holder.petBadge.setTextColor(
                    ContextCompat.getColor(ctx, R.color.badge_warning_text),
                )
            } else {
                holder.petBadge.text = "宠物安全"
                holder.petBadge.setBackgroundColor(
                    ContextCompat.getColor(ctx, R.color.badge_healthy_bg),
                )
                holder.petBadge.setTextColor(
                    ContextCompat.getColor(ctx, R.color.badge_healthy_text),
                )
            }
            // The star label is read from the bookmark store at bind time, which is why a toggle
            // refreshes the list.
            val starred = WikiBookmarkStore.isBookmarked(e.id)
            holder.btnStar.text = if (starred) "已收藏" else "收藏"
            // Listeners are reset on every bind so that each one captures the entry now shown in
            // that holder.
            holder.btnStar.setOnClickListener { onToggleStar(e) }
            holder.btnCompare.setOnClickListener { onAddCompare(e) }
            holder.itemView.setOnClickListener { onOpen(e) }
        }

        override fun getItemCount() = items.size

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.tv_wiki_name)
            val petBadge: TextView = v.findViewById(R.id.tv_wiki_pet_badge)
            val meta: TextView = v.findViewById(R.id.tv_wiki_meta)
            val intro: TextView = v.findViewById(R.id.tv_wiki_intro)
            val btnStar: TextView = v.findViewById(R.id.btn_wiki_star)
            val btnCompare: TextView = v.findViewById(R.id.btn_wiki_compare)
        }
    }
}
