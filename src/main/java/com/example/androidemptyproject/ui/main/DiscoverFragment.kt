/*
 * Shows the user's plants as a searchable, filterable and sortable list. While the view is at
 * least STARTED, three repository flows (plants, diagnosis cases and log counts) are combined.
 * Each emission updates the summary line, hands the full data to the adapter and reapplies the
 * current filter. The search box, status chips and sort toggle only change local fields and call
 * refreshFilter, so the adapter always holds the whole data set. Rows open the detail screen or
 * flip a plant's pinned flag through the repository.
 */
package com.example.androidemptyproject.ui.main

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.ui.discover.DiscoverPlantAdapter
import com.example.androidemptyproject.ui.plant.AddPlantActivity
import com.example.androidemptyproject.ui.plant.PlantDetailActivity
import com.example.androidemptyproject.util.SystemBars
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class DiscoverFragment : Fragment() {

    private lateinit var localRepo: LocalDataRepository

    private lateinit var rv: RecyclerView
    private lateinit var emptyPlants: View
    private lateinit var chipRow: LinearLayout
    private lateinit var etSearch: EditText
    private lateinit var tvCount: TextView
    private lateinit var btnSortHealth: TextView

    private lateinit var adapter: DiscoverPlantAdapter

    /**
     * Non-null values must match the status strings used by the chips and the summary counts.
     */
    private var selectedStatus: String? = null  // null = all
    private var sortByHealth = true
    private var searchQuery = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_discover, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        SystemBars.applyImmersiveTabHeroIfPresent(view)
        // A new repository is built each time the view is created, and it must exist before the
        // adapter callbacks and the flow collection below use it.
        localRepo = LocalDataRepository(requireContext())

        rv = view.findViewById(R.id.rv_plants)
        emptyPlants = view.findViewById(R.id.empty_plants)
        chipRow = view.findViewById(R.id.chip_filter_row)
        etSearch = view.findViewById(R.id.et_search)
        tvCount = view.findViewById(R.id.tv_plants_count)
        btnSortHealth = view.findViewById(R.id.btn_sort_health)

        adapter = DiscoverPlantAdapter(
            { plantId: Long ->
                startActivity(PlantDetailActivity.intent(requireContext(), plantId))
            },
            { plant ->
                viewLifecycleOwner.lifecycleScope.launch {
                    // Writes a copy with pinned inverted. Nothing here touches the adapter, so the
                    // row changes only when the collected flows emit again.
                    localRepo.updatePlant(plant.copy(pinned = !plant.pinned))
                }
            },
        )
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = adapter

        view.findViewById<View>(R.id.btn_add_plants_fab).setOnClickListener { openAddPlant() }
        view.findViewById<View>(R.id.btn_add_empty).setOnClickListener { openAddPlant() }

        btnSortHealth.setOnClickListener {
            sortByHealth = !sortByHealth
            // The initial label below must match the default sortByHealth of true.
            btnSortHealth.text = if (sortByHealth) "排序：健康分↑" else "排序：最新养护"
            refreshFilter()
        }
        btnSortHealth.text = "排序：健康分↑"

        etSearch.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Trimming makes a whitespace-only query behave like an empty one.
                    searchQuery = s?.toString().orEmpty().trim()
                    refreshFilter()
                }
                override fun afterTextChanged(s: Editable?) {}
            },
        )

        rebuildStatusChips()

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection is cancelled when the view drops below STARTED and restarts,
            // resubscribing to all three flows, when it comes back.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // combine emits only after each flow has emitted once. After that, a change in any
                // flow emits again with the latest values of the other two.
                combine(
                    localRepo.observePlants(),
                    localRepo.observeDiagnosisCases(),
                    localRepo.observeLogCounts(),
                ) { plants, cases, counts ->
                    Triple(plants, cases, counts)
                }.collect { (plants, cases, counts) ->
                    val healthy = plants.count { it.status == "healthy" }
                    val dormant = plants.count { it.status == "dormant" }
                    val sick = plants.count { it.status == "sick" }
                    tvCount.text = "共 ${plants.size} 盆 · 健康 $healthy · 休眠 $dormant · 生病 $sick"
                    adapter.submit(plants, cases, counts)
                    // Runs after submit so fresh data passes through the current query, status and
                    // sort.
                    refreshFilter()
                }
            }
        }
    }

    /**
     * Exactly one of the empty view and the list is visible, based on how many rows survive the
     * filter.
     */
    private fun refreshFilter() {
        adapter.filter(searchQuery, selectedStatus, sortByHealth)
        val count = adapter.visibleCount()
        emptyPlants.visibility = if (count == 0) View.VISIBLE else View.GONE
        rv.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    /**
     * Rebuilds every chip from scratch so that only the chip matching selectedStatus gets the
     * selected style.
     */
    private fun rebuildStatusChips() {
        val ctx = requireContext()
        chipRow.removeAllViews()
        val items = listOf(
            null to ctx.getString(R.string.plants_filter_all),
            "healthy" to ctx.getString(R.string.stat_healthy),
            "dormant" to ctx.getString(R.string.stat_dormant),
            "sick" to ctx.getString(R.string.stat_sick),
        )
        for ((value, label) in items) {
            // Because null equals null, the "all" chip is the active one at first.
            val active = selectedStatus == value
            val chip = TextView(ctx).apply {
                text = label
                textSize = 13f
                // These padding values are raw pixels, not dp.
                setPadding(24, 12, 24, 12)
                setBackgroundResource(
                    if (active) R.drawable.bg_chip_selected else R.drawable.bg_chip_outline,
                )
                setTextColor(
                    ContextCompat.getColor(ctx, if (active) R.color.leaf else R.color.ink_muted),
                )
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    marginEnd = resources.getDimensionPixelSize(R.dimen.space_sm)
                }
                setOnClickListener {
                    // Tapping the already active chip keeps the same selection. There is no way to
                    // toggle it off except choosing "all".
                    selectedStatus = value
                    rebuildStatusChips()
                    refreshFilter()
                }
            }
            chipRow.addView(chip)
        }
    }

    private fun openAddPlant() {
        startActivity(Intent(requireContext(), AddPlantActivity::class.java))
    }
}
