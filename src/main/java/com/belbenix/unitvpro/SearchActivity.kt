/*
 * Implements a searchable grid of live channels, movies and series drawn from DataHolder,
 * optionally limited by an intent filter. prepareSearchDataAsync builds a normalized index off the
 * main thread, then sets dataReady and runs the current query. Each edit, on-screen key or refresh
 * goes through debounceSearch, which ranks matches on Dispatchers.Default and hands them to
 * submitResults. The results are paged into SearchAdapter in steps of pageSize as the user
 * scrolls. Tapping an item opens a details screen or MainActivity, depending on its ContentType.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchActivity : AppCompatActivity() {

    /**
     * normalizedName is computed once when the index is built, so each query only compares
     * strings. id holds streamId for LIVE and VOD items and seriesId for SERIES items.
     */
    data class SearchItem(
        val id: Int,
        val name: String,
        val normalizedName: String,
        val icon: String?,
        val type: ContentType,
        val container: String? = null,
        val categoryId: String? = null
    )

    /**
     * allItems is the whole index and is replaced only by prepareSearchDataAsync; filteredItems
     * holds the ranked matches for the latest query, and the adapter shows a prefix of them.
     */
    private val allItems = mutableListOf<SearchItem>()
    private val filteredItems = mutableListOf<SearchItem>()
    private val pageSize = 72

    private lateinit var etSearch: EditText
    private lateinit var rvResults: RecyclerView
    private lateinit var tvTotal: TextView
    private lateinit var keyboardGrid: GridLayout
    private lateinit var leftPanel: View
    private lateinit var rightPanel: View

    private lateinit var adapter: SearchAdapter

    /**
     * shownCount is how many of filteredItems have been passed to the adapter; it never exceeds
     * filteredItems.size.
     */
    private var shownCount = 0

    /**
     * Holds the latest search coroutine so a newer query can cancel it.
     */
    private var searchJob: Job? = null
    /**
     * Until this is true, filterItems returns an empty list, so queries typed early show nothing
     * until the index is ready.
     */
    private var dataReady = false

    companion object {
        const val EXTRA_FILTER = "search_filter"
        const val FILTER_MOVIES = "movie"
        const val FILTER_SERIES = "series"
    }

    private var activeFilter: String? = null

    private lateinit var tvHeader: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On failure, onCreate returns before setContentView, so none of the lateinit views are
        // assigned.
        if (!RuntimeLicenseGuard.check(this)) return
        ImmersiveUiHelper.apply(this)
        setContentView(R.layout.activity_search)
        BrandingHelper.applyWallpaper(this, findViewById(R.id.iv_wallpaper_bg))

        etSearch = findViewById(R.id.et_search)
        rvResults = findViewById(R.id.rv_search_results)
        tvTotal = findViewById(R.id.tv_total_results)
        keyboardGrid = findViewById(R.id.keyboard_grid)
        leftPanel = findViewById(R.id.left_panel)
        rightPanel = findViewById(R.id.right_panel)

        tvHeader = findViewById(R.id.tv_search_header)
        // The filter value controls both this header and which sources prepareSearchDataAsync
        // indexes; any value other than the two constants means all content.
        activeFilter = intent.getStringExtra(EXTRA_FILTER)
        tvHeader.text = when (activeFilter) {
            FILTER_MOVIES -> "Buscar filmes"
            FILTER_SERIES -> "Buscar séries"
            else -> "Buscar conteúdo"
        }

        adapter = SearchAdapter()
        rvResults.layoutManager = GridLayoutManager(this, resolveSpanCount())
        rvResults.setHasFixedSize(true)
        rvResults.setItemViewCacheSize(24)
        // Disabling the item animator avoids change animations each time a new page list replaces
        // the old one.
        rvResults.itemAnimator = null
        rvResults.overScrollMode = View.OVER_SCROLL_NEVER
        rvResults.adapter = adapter
        rvResults.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val lm = recyclerView.layoutManager as? GridLayoutManager ?: return
                // Loads more once the last visible item is within 12 of the end, except while
                // scrolling up. For example, with 72 items shown, reaching position 60 requests
                // the next page.
                if (dy >= 0 && lm.findLastVisibleItemPosition() >= adapter.itemCount - 12) {
                    appendNextPage()
                }
            }
        })

        // Runs after the views are looked up, because it resizes leftPanel and re-anchors
        // rightPanel.
        applyResponsiveSearchLayout()

        setupKeyboard()
        prepareSearchDataAsync()
        configureSearchField()

        // Clearing the text already triggers a debounced empty search; the direct submitResults
        // call empties the grid at once.
        findViewById<View>(R.id.btn_refresh).setOnClickListener {
            etSearch.text?.clear()
            etSearch.requestFocus()
            showKeyboard()
            submitResults(emptyList())
        }

        etSearch.requestFocus()
        // Posting defers the keyboard request until the field is attached and can take input.
        etSearch.post { showKeyboard() }
    }

    /**
     * Applies only when the smallest width is under 600dp. It hides the on-screen key grid and
     * feedback button, turns leftPanel into a full-width 96dp strip at the top, and stretches
     * rightPanel below it to fill the rest of the parent.
     */
    private fun applyResponsiveSearchLayout() {
        if (!isPhoneLayout()) return

        keyboardGrid.visibility = View.GONE
        findViewById<View>(R.id.btn_feedback).visibility = View.GONE

        val root = findViewById<View>(android.R.id.content).rootView as? ViewGroup ?: return
        val leftLp = leftPanel.layoutParams as? ConstraintLayout.LayoutParams ?: return
        leftLp.width = ConstraintLayout.LayoutParams.MATCH_PARENT
        leftLp.height = dp(96)
        leftPanel.layoutParams = leftLp
        leftPanel.setPadding(dp(16), dp(14), dp(16), dp(10))

        val constraintSet = ConstraintSet()
        // The clone copies the parent's current constraints, so only rightPanel's anchors change
        // when applyTo runs.
        constraintSet.clone(leftPanel.parent as ConstraintLayout)
        constraintSet.clear(rightPanel.id, ConstraintSet.START)
        constraintSet.clear(rightPanel.id, ConstraintSet.TOP)
        constraintSet.connect(rightPanel.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        constraintSet.connect(rightPanel.id, ConstraintSet.TOP, leftPanel.id, ConstraintSet.BOTTOM)
        constraintSet.connect(rightPanel.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        constraintSet.connect(rightPanel.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        constraintSet.constrainWidth(rightPanel.id, ConstraintSet.MATCH_CONSTRAINT)
        constraintSet.constrainHeight(rightPanel.id, ConstraintSet.MATCH_CONSTRAINT)
        constraintSet.applyTo(leftPanel.parent as ConstraintLayout)
    }

    private fun isPhoneLayout(): Boolean {
        return resources.configuration.smallestScreenWidthDp < 600
    }

    private fun dp(value: Int): Int {
        // The result is truncated, so 96dp becomes 192px at density 2.0 and 144px at density 1.5.
        return (value * resources.displayMetrics.density).toInt()
    }

    private fun configureSearchField() {
        etSearch.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) showKeyboard()
        }
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun afterTextChanged(s: Editable?) = Unit
            // This fires on every edit, including appends from the on-screen keys and setText from
            // backspace; debounceSearch collapses rapid changes.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                debounceSearch(s?.toString().orEmpty())
            }
        })
    }

    /**
     * Maps the smallest screen width to a number of columns; for example, 480dp falls in the 420
     * band and gives 4 columns.
     */
    private fun resolveSpanCount(): Int {
        val sw = resources.configuration.smallestScreenWidthDp
        return when {
            sw >= 960 -> 7
            sw >= 720 -> 6
            sw >= 600 -> 5
            sw >= 420 -> 4
            sw >= 320 -> 3
            else -> 2
        }
    }

    /**
     * Lowercases, splits accented letters with NFD, then strips the combining marks, so "Ação"
     * becomes "acao". Queries and names go through the same steps, which makes matching ignore
     * case and accents.
     */
    private fun normalize(text: String): String {
        return Normalizer.normalize(text.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
    }

    /**
     * An item is excluded when its name contains any keyword, ignoring case, or when its
     * categoryId matches a category whose name CategoryNameUtils flags. An unknown or null
     * categoryId falls back to the name check alone.
     */
    private fun isAdultContent(name: String, categoryId: String?): Boolean {
        val adultKeywords = listOf("Adulto", "Adultos", "XXX", "Onlyfans", "Erotico", "Erótico")
        if (adultKeywords.any { name.contains(it, ignoreCase = true) }) return true
        
        if (categoryId != null) {
            val allCategories = DataHolder.liveCategories + DataHolder.vodCategories + DataHolder.seriesCategories
            val category = allCategories.find { it.categoryId == categoryId }
            if (category != null && CategoryNameUtils.isAdultCategoryName(category.categoryName)) {
                return true
            }
        }
        return false
    }

    /**
     * The filter is read into a local before switching threads, and allItems is only replaced
     * after withContext returns, on the main thread. The closing debounceSearch applies any text
     * typed while the index was being built.
     */
    private fun prepareSearchDataAsync() {
        lifecycleScope.launch {
            val filter = activeFilter
            val snapshot = withContext(Dispatchers.Default) {
                val local = ArrayList<SearchItem>(
                    DataHolder.liveStreams.size + DataHolder.allMovies.size + DataHolder.allSeries.size
                )
                // With no filter, all three sources are indexed; FILTER_MOVIES keeps only movies,
                // and FILTER_SERIES keeps only series.
                if (filter != FILTER_MOVIES && filter != FILTER_SERIES) {
                    DataHolder.liveStreams.forEach {
                        val name = it.name ?: "Unknown Channel"
                        if (!isAdultContent(name, it.categoryId)) {
                            local.add(SearchItem(it.streamId, name, normalize(name), it.streamIcon, ContentType.LIVE, categoryId = it.categoryId))
                        }
                    }
                }
                if (filter != FILTER_SERIES) {
                    DataHolder.allMovies.forEach {
                        val name = it.name ?: "Unknown Movie"
                        if (!isAdultContent(name, it.categoryId)) {
                            local.add(SearchItem(it.streamId, name, normalize(name), it.streamIcon, ContentType.VOD, it.containerExtension, it.categoryId))
                        }
                    }
                }
                if (filter != FILTER_MOVIES) {
                    DataHolder.allSeries.forEach {
                        val name = it.name ?: "Unknown Series"
                        if (!isAdultContent(name, it.categoryId)) {
                            local.add(SearchItem(it.seriesId, name, normalize(name), it.cover, ContentType.SERIES, categoryId = it.categoryId))
                        }
                    }
                }
                local
            }
            allItems.clear()
            allItems.addAll(snapshot)
            dataReady = true
            debounceSearch(etSearch.text?.toString().orEmpty(), immediate = true)
        }
    }

    /**
     * Each child of the grid gets a click handler. A TextView acts on its label, and an ImageView
     * acts as backspace.
     */
    private fun setupKeyboard() {
        for (i in 0 until keyboardGrid.childCount) {
            val button = keyboardGrid.getChildAt(i)
            button.setOnClickListener {
                when (button) {
                    is TextView -> {
                        val key = button.text.toString()
                        when (key) {
                            "Search" -> {
                                debounceSearch(etSearch.text?.toString().orEmpty(), immediate = true)
                                rvResults.requestFocus()
                            }
                            "___" -> etSearch.append(" ")
                            "123" -> Unit
                            else -> etSearch.append(key)
                        }
                    }
                    is ImageView -> {
                        val current = etSearch.text?.toString().orEmpty()
                        if (current.isNotEmpty()) {
                            // setText moves the cursor to the start, so setSelection puts it back
                            // at the end for the next append.
                            etSearch.setText(current.dropLast(1))
                            etSearch.setSelection(etSearch.text?.length ?: 0)
                        }
                    }
                }
                etSearch.requestFocus()
                showKeyboard()
            }
        }
    }

    /**
     * Each call cancels the previous job. Because delay can be cancelled, a newer keystroke within
     * 20 ms drops the older query before any filtering. The immediate flag skips the wait after
     * loading data and for the Search key.
     */
    private fun debounceSearch(query: String, immediate: Boolean = false) {
        searchJob?.cancel()
        searchJob = lifecycleScope.launch {
            if (!immediate) {
                delay(20)
            }
            val matches = withContext(Dispatchers.Default) {
                filterItems(query)
            }
            submitResults(matches)
        }
    }

    /**
     * Blank or accent-only queries give no results. Prefix matches rank ahead of substring
     * matches, then shorter names come first, and the list is capped at 360. For the query "cas",
     * the items "Casa", "A Casa" and "Casablanca" come out as Casa, Casablanca, A Casa.
     */
    private fun filterItems(query: String): List<SearchItem> {
        if (!dataReady) return emptyList()
        val normalizedQuery = normalize(query.trim())
        if (normalizedQuery.isEmpty()) return emptyList()

        return allItems.asSequence()
            .map {
                val startsWith = it.normalizedName.startsWith(normalizedQuery)
                val contains = startsWith || it.normalizedName.contains(normalizedQuery)
                Triple(it, startsWith, contains)
            }
            .filter { it.third }
            .sortedWith(
                compareByDescending<Triple<SearchItem, Boolean, Boolean>> { it.second }
                    .thenBy { it.first.name.length }
            )
            .map { it.first }
            .take(360)
            .toList()
    }

    /**
     * Paging restarts from zero; reset forces the first page to be sent even when results are
     * empty, so the label and grid are cleared.
     */
    private fun submitResults(results: List<SearchItem>) {
        filteredItems.clear()
        filteredItems.addAll(results)
        shownCount = 0
        appendNextPage(reset = true)
    }

    /**
     * Each call shows pageSize more items, up to the total. With 100 results, the calls show 72,
     * then 100, and later calls return early. With 0 results, the label reads "Total: 0" and an
     * empty list is submitted.
     */
    private fun appendNextPage(reset: Boolean = false) {
        if (shownCount >= filteredItems.size && !reset) return
        shownCount = (shownCount + pageSize).coerceAtMost(filteredItems.size)
        // take builds a new list on every call, so submitList gets a different instance each time
        // and diffs it against the previous page.
        val page = filteredItems.take(shownCount)
        tvTotal.text = if (filteredItems.isEmpty()) "Total: 0" else "Mostrando ${page.size}/${filteredItems.size}"
        adapter.submitList(page)
    }

    inner class SearchAdapter : ListAdapter<SearchItem, SearchAdapter.VH>(SearchItemDiff) {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val iv: ImageView = v.findViewById(R.id.poster_image)
            val tv: TextView = v.findViewById(R.id.tv_name)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_poster_grid, parent, false))
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = getItem(position)
            holder.tv.text = item.name
            // Marks the name as selected only while the cell has focus; the focus listener below
            // keeps this in step after views are recycled.
            holder.tv.isSelected = holder.itemView.hasFocus()
            // Each poster is loaded at 160x240 with a reduced-size thumbnail first and the gallery
            // icon as placeholder. Both source and resized images are kept in the disk cache.
            Glide.with(holder.itemView.context)
                .load(item.icon)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(160, 240)
                .thumbnail(0.15f)
                .dontAnimate()
                .placeholder(android.R.drawable.ic_menu_gallery)
                .into(holder.iv)
            holder.itemView.setOnFocusChangeListener { _, hasFocus -> holder.tv.isSelected = hasFocus }
            holder.itemView.setOnClickListener { openSelected(item) }
        }
    }

    /**
     * Movies pass their container extension, falling back to "mp4". Series pass their cover. Live
     * items return to an existing MainActivity using CLEAR_TOP and SINGLE_TOP with the channel id.
     * Other types do nothing.
     */
    private fun openSelected(item: SearchItem) {
        when (item.type) {
            ContentType.VOD -> {
                val intent = Intent(this, MovieDetailsActivity::class.java)
                intent.putExtra("STREAM_ID", item.id)
                intent.putExtra("MOVIE_NAME", item.name)
                intent.putExtra("STREAM_ICON", item.icon)
                intent.putExtra("CONTAINER", item.container ?: "mp4")
                intent.putExtra("CATEGORY_ID", item.categoryId)
                startActivity(intent)
            }
            ContentType.SERIES -> {
                val intent = Intent(this, SeriesDetailsActivity::class.java)
                intent.putExtra("SERIES_ID", item.id)
                intent.putExtra("SERIES_NAME", item.name)
                intent.putExtra("SERIES_COVER", item.icon)
                intent.putExtra("CATEGORY_ID", item.categoryId)
                startActivity(intent)
            }
            ContentType.LIVE -> {
                val intent = Intent(this, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("PLAY_CHANNEL_ID", item.id)
                startActivity(intent)
            }
            else -> Unit
        }
    }

    private fun showKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Reapplies immersive mode whenever the window regains focus, for example after a dialog or
     * the soft keyboard closes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) ImmersiveUiHelper.reapply(this)
    }
}
