/*
 * Lists plant wiki entries from PlantWikiRepository, filtered by a free-text query and a type
 * picked in a spinner. Every filter change, bookmark toggle and return to the screen goes through
 * refresh, which reads both controls, calls repo.search and hands the result to WikiAdapter for a
 * full rebind. Row actions come back to the activity as callbacks: opening a row launches
 * WikiDetailActivity, the star toggles WikiBookmarkStore, and the compare button fills the compare
 * slots in ExpertSyncStore and reports them in a toast.
 */
package com.example.androidemptyproject.ui.wiki

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.PlantWikiEntry
import com.example.androidemptyproject.data.PlantWikiRepository
import com.example.androidemptyproject.ui.expert.WikiCompareActivity
import com.example.androidemptyproject.util.ExpertSyncStore
import com.example.androidemptyproject.util.SystemBars
import com.example.androidemptyproject.util.WikiBookmarkStore

class WikiListActivity : AppCompatActivity() {

    private lateinit var repo: PlantWikiRepository
    /**
     * This is built when the activity is constructed, before onCreate assigns repo; the callbacks
     * read repo only when a row is clicked, by which time it is set. onAddCompare falls back to
     * the entry's own name when repo has no match for aId. A null bId, or a B id that repo cannot
     * resolve, gives the single-slot toast instead of the A vs B one. onToggleStar calls refresh
     * so the row's star label is rebuilt from the store.
     */
    private val adapter = WikiAdapter(
        onOpen = { id -> WikiDetailActivity.start(this, id) },
        onToggleStar = { id ->
            WikiBookmarkStore.toggle(id)
            refresh()
        },
        onAddCompare = { entry ->
            val (aId, bId) = ExpertSyncStore.addCompareCandidate(entry.id)
            val aName = repo.byId(aId)?.name ?: entry.name
            val bName = bId?.let { repo.byId(it)?.name }
            Toast.makeText(
                this,
                if (bName != null) "对比槽已更新：$aName vs $bName" else "已选入对比 A：$aName",
                Toast.LENGTH_SHORT,
            ).show()
        },
    )

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, WikiListActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_wiki_list)
        SystemBars.applySystemBarInsets(findViewById(R.id.header_bar), topInset = true, horizontalInclude = true)

        repo = PlantWikiRepository(this)
        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_open_compare).setOnClickListener {
            WikiCompareActivity.start(this)
        }

        val rv = findViewById<RecyclerView>(R.id.rv_wiki)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        val typeSpinner = findViewById<Spinner>(R.id.sp_wiki_type)
        // The first item is a fixed all-types label, followed by each distinct entry type in
        // sorted order; refresh maps that label to a null type filter.
        val types = listOf("全部类型") + repo.all().map { it.type }.distinct().sorted()
        typeSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, types)

        val search = findViewById<EditText>(R.id.et_wiki_search)
        findViewById<TextView>(R.id.btn_wiki_search).setOnClickListener { refresh() }
        // Any editor action triggers refresh, not just a search action, and returning true marks
        // it handled.
        search.setOnEditorActionListener { _, _, _ ->
            refresh()
            true
        }
        // Each selection, including the all-types label, reruns the query with the current search
        // text.
        typeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, i: Int, l: Long) = refresh()
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        refresh()
    }

    override fun onResume() {
        super.onResume()
        // Re-querying here picks up bookmark changes made in WikiDetailActivity. The isInitialized
        // check stops refresh from touching repo before onCreate has assigned it.
        if (::repo.isInitialized) refresh()
    }

    /**
     * Reads the search text and spinner selection fresh on every call, so each caller gets results
     * for what is on screen; a null text or selection becomes an empty string.
     */
    private fun refresh() {
        val query = findViewById<EditText>(R.id.et_wiki_search).text?.toString().orEmpty()
        val selected = findViewById<Spinner>(R.id.sp_wiki_type).selectedItem?.toString().orEmpty()
        val typeFilter = if (selected == "全部类型") null else selected
        adapter.submit(repo.search(query, typeFilter))
    }

    private class WikiAdapter(
        private val onOpen: (String) -> Unit,
        private val onToggleStar: (String) -> Unit,
        private val onAddCompare: (PlantWikiEntry) -> Unit,
    ) : RecyclerView.Adapter<WikiAdapter.VH>() {

        private var rows: List<PlantWikiEntry> = emptyList()

        /**
         * Replaces the whole list and redraws every row, so row order and star labels match the
         * latest search.
         */
        fun submit(list: List<PlantWikiEntry>) {
            rows = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_wiki_row, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(rows[position], onOpen, onToggleStar, onAddCompare)
        }

        override fun getItemCount() = rows.size

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            private val title: TextView = v.findViewById(R.id.tv_title)
            private val meta: TextView = v.findViewById(R.id.tv_meta)
            private val star: TextView = v.findViewById(R.id.btn_star)
            private val compare: TextView = v.findViewById(R.id.btn_compare)

            /**
             * Listeners are reassigned on every bind so a recycled row acts on the entry it now
             * shows. The star label is read from WikiBookmarkStore only at bind time, which is why
             * a toggle must go through refresh to update it.
             */
            fun bind(
                e: PlantWikiEntry,
                onOpen: (String) -> Unit,
                onToggle: (String) -> Unit,
                onCompare: (PlantWikiEntry) -> Unit,
            ) {
                title.text = e.name
                val petTag = if (e.petToxic) "宠物慎用" else "宠物安全"
                meta.text = "${e.type} · ${e.difficulty} · ${e.light} · ${e.temp} · $petTag"
                val on = WikiBookmarkStore.isBookmarked(e.id)
                star.text = itemView.context.getString(
                    if (on) R.string.bookmark_remove else R.string.bookmark_add
                )
                itemView.setOnClickListener { onOpen(e.id) }
                star.setOnClickListener { onToggle(e.id) }
                compare.setOnClickListener { onCompare(e) }
            }
        }
    }
}
