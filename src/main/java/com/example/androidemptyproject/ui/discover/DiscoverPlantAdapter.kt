/*
 * Shows a filtered, sorted list of plant cards. submit stores the full plant list, keeps only
 * unresolved diagnosis cases and stores per-plant log counts. filter stores the search text,
 * status and sort mode. Both end in applyFilter, which rebuilds rows and redraws the list, so a
 * card always reflects the data and filter settings applied last. Card taps pass the plant id to
 * onOpen, and pin taps pass the whole plant to the optional onTogglePin.
 */
package com.example.androidemptyproject.ui.discover

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.clear
import coil.request.ImageRequest

import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.PlantDisplayHelper
import com.example.androidemptyproject.data.local.DiagnosisCaseEntity
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.domain.GardenHealthCalculator

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * onTogglePin defaults to null, and then pin taps do nothing.
 */
class DiscoverPlantAdapter(
    private val onOpen: (Long) -> Unit,
    private val onTogglePin: ((PlantEntity) -> Unit)? = null
) : RecyclerView.Adapter<DiscoverPlantAdapter.PlantVH>() {

    /**
     * all is the unfiltered source, and rows is the filtered, sorted subset that adapter positions
     * index into.
     */
    private var all: List<PlantEntity> = emptyList()
    /**
     * Only unresolved cases are kept here, and they feed both the health score and the follow-up
     * badge.
     */
    private var openCases: List<DiagnosisCaseEntity> = emptyList()
    private var logCounts: Map<Long, Int> = emptyMap()
    private var rows: List<PlantEntity> = emptyList()
    private var query: String = ""
    private var statusFilter: String? = null
    private var sortByHealthAsc: Boolean = false
    /**
     * Month and day without zero padding, so 5 March formats as 3/5.
     */
    private val dateFmt = SimpleDateFormat("M/d", Locale.CHINA)

    fun submit(plants: List<PlantEntity>, cases: List<DiagnosisCaseEntity>, counts: Map<Long, Int>) {
        all = plants
        openCases = cases.filter { !it.resolved }
        logCounts = counts
        applyFilter()
    }

    fun filter(q: String, status: String?, sortByHealth: Boolean) {
        query = q
        statusFilter = status
        sortByHealthAsc = sortByHealth
        applyFilter()
    }

    /**
     * Equals getItemCount, and gives callers the number of plants that passed the filter.
     */
    fun visibleCount(): Int = rows.size

    private fun applyFilter() {
        // An empty query matches every plant. Otherwise the query is matched case-insensitively
        // against the name or the tags, and a null status accepts any status.
        val filtered = all.filter { p ->
            val matchQ = query.isEmpty() ||
                p.name.contains(query, ignoreCase = true) ||
                p.tags.contains(query, ignoreCase = true)
            val matchS = statusFilter == null || p.status == statusFilter
            matchQ && matchS
        }
        // The health sort puts the lowest score first. The default order puts pinned plants first,
        // then the most recently cared for, then the newest created, so an unpinned plant cared
        // for yesterday still sorts below a pinned plant that was never cared for.
        rows = if (sortByHealthAsc) {
            filtered.sortedBy { GardenHealthCalculator.plantHealthScore(it, openCases) }
        } else {
            filtered.sortedWith(
                compareByDescending<PlantEntity> { it.pinned }
                    .thenByDescending { it.lastCareAt }
                    .thenByDescending { it.createdAt }
            )
        }
        // Every card is redrawn because rows may have changed in any way.
        notifyDataSetChanged()
    }

    /**
     * Looks up the card's child views once per inflated card.
     */
    class PlantVH(v: View) : RecyclerView.ViewHolder(v) {
        val avatar: ImageView = v.findViewById(R.id.iv_avatar)
        val name: TextView = v.findViewById(R.id.tv_name)
        val healthBadge: TextView = v.findViewById(R.id.tv_health_score_badge)
        val dot: View = v.findViewById(R.id.dot_status)
        val status: TextView = v.findViewById(R.id.tv_status)
        val diagBadge: TextView = v.findViewById(R.id.tv_diag_badge)
        val careHint: TextView = v.findViewById(R.id.tv_care_hint)
        val recordCount: TextView = v.findViewById(R.id.tv_record_count)
        val pin: ImageView = v.findViewById(R.id.btn_pin)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlantVH {
        // attachToRoot is false because RecyclerView adds the view itself.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_plant_card, parent, false)
        return PlantVH(v)
    }

    override fun getItemCount() = rows.size

    override fun onBindViewHolder(holder: PlantVH, position: Int) {
        val p = rows[position]
        val ctx = holder.itemView.context
        holder.name.text = p.name
        holder.status.text = PlantDisplayHelper.statusLabel(ctx, p.status)
        val dotColor = ContextCompat.getColor(ctx, PlantDisplayHelper.statusDotColorRes(p.status))
        holder.dot.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(dotColor)
        }
        // Uses the same openCases as the health sort, so the badge matches the sort order.
        val score = GardenHealthCalculator.plantHealthScore(p, openCases)
        holder.healthBadge.text = "健康分 $score"
        // 82 and above gets healthy colours, 62 to 81 gets warning colours, and anything lower
        // gets danger colours. For example, a score of 70 is below 82 but at least 62, so it gets
        // warning colours.
        when {
            score >= 82 -> {
                holder.healthBadge.setBackgroundColor(ContextCompat.getColor(ctx, R.color.badge_healthy_bg))
                holder.healthBadge.setTextColor(ContextCompat.getColor(ctx, R.color.badge_healthy_text))
            }
            score >= 62 -> {
                holder.healthBadge.setBackgroundColor(ContextCompat.getColor(ctx, R.color.badge_warning_bg))
                holder.healthBadge.setTextColor(ContextCompat.getColor(ctx, R.color.badge_warning_text))
            }
            else -> {
                holder.healthBadge.setBackgroundColor(ContextCompat.getColor(ctx, R.color.badge_danger_bg))
                holder.healthBadge.setTextColor(ContextCompat.getColor(ctx, R.color.badge_danger_text))
            }
        }
        // Only the first open case for this plant is shown.
        val caseHit = openCases.find { it.plantId == p.id }
        if (caseHit != null) {
            holder.diagBadge.visibility = View.VISIBLE
            holder.diagBadge.text = "待复诊：${caseHit.symptom}"
        } else {
            // The badge is hidden explicitly so a recycled card does not keep another plant's
            // badge.
            holder.diagBadge.visibility = View.GONE
        }
        // A lastCareAt of zero or less shows the never-cared text instead of a date.
        holder.careHint.text = if (p.lastCareAt > 0L) {
            "上次照料 ${dateFmt.format(Date(p.lastCareAt))} · 每${p.waterIntervalDays}天"
        } else {
            ctx.getString(R.string.plants_never_cared)
        }
        // Plants missing from logCounts show zero records.
        val lc = logCounts[p.id] ?: 0
        holder.recordCount.text = ctx.getString(R.string.plants_record_count, lc)
        val uri = p.coverUri
        // A null or empty cover uses the fallback image directly, after clearing a request still
        // pending from this card's earlier plant. Otherwise Coil loads the image asynchronously,
        // with the fallback as placeholder.
        if (!uri.isNullOrEmpty()) {
            val loader = Coil.imageLoader(holder.avatar.context)
            val request = ImageRequest.Builder(holder.avatar.context)
                .data(uri)
                .target(holder.avatar)
                .crossfade(true)
                .placeholder(R.drawable.img_plant_hero_fallback)
                .build()
            loader.enqueue(request)
        } else {
            holder.avatar.clear()
            holder.avatar.setImageResource(R.drawable.img_plant_hero_fallback)
        }
        // Unpinned plants show a faded pin icon.
        holder.pin.alpha = if (p.pinned) 1f else 0.3f
        // The listeners capture this bind's plant, so each rebind replaces them.
        holder.pin.setOnClickListener { onTogglePin?.invoke(p) }
        holder.itemView.setOnClickListener { onOpen(p.id) }
    }
}
