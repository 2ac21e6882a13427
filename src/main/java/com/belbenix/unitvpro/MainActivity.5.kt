package com.belbenix.unitvpro

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView

class MainActivity : AppCompatActivity() {

    var activeTabId = R.id.tab_live
    
    lateinit var tvSelectedCategory: TextView
    
    private var channelAdapter: ChannelAdapter? = null
    private lateinit var playerView: PlayerView
    private lateinit var rvCategories: RecyclerView
    private lateinit var rvChannels: RecyclerView
    private lateinit var tvLayout: ConstraintLayout

    private var channelSearchMode = false
    private var lastPlayedChannel: LiveStream? = null

    private var dns = ""
    private var user = ""
    private var pass = ""

    private val categories = mutableListOf<Category>()
    private val allChannels = mutableListOf<LiveStream>()

    private var currentCategoryId: String? = null
    private var lastChannelSearchQuery: String? = null

    private val handler = Handler(Looper.getMainLooper())

    private fun applyChannelSearchQuery(query: String) {
        lastChannelSearchQuery = query
        val q = normalizeChannelSearch(query.trim())
        // Computed on every keystroke from the current category list, so channels in restricted
        // categories never appear in search results even if their name matches.
        val restrictedCategoryIds = categories
            .filter { isAdultCategory(it.categoryName) }
            .map { it.categoryId }
            .toSet()

        // Search all channels outside the restricted categories
        val matchedChannels = if (q.isEmpty()) {
            emptyList()
        } else {
            // Ranking puts names that start with the query first, then shorter names, so an exact
            // short name beats a long one that only contains the query. Only the top 220 survive
            // before grouping.
            allChannels.asSequence()
                .filter { channel -> !restrictedCategoryIds.contains(channel.categoryId) }
                .map { channel -> 
                    val name = channel.name ?: ""
                    // A null channel name is searched as an empty string, so it can only match
                    // when the normalized query is empty, which is excluded above.
                    Pair(channel, normalizeChannelSearch(name))
                }
                .filter { it.second.contains(q) }
                .sortedWith(
                    compareByDescending<Pair<LiveStream, String>> { it.second.startsWith(q) }
                        .thenBy { it.second.length }
                )
                .map { it.first }
                .take(220)
                .toList()
        }

        // With grouping on, a query yields at most 80 grouped entries from up to 220 matches;
        // otherwise up to 120 raw matches. An empty query gives an empty list either way.
        val slice = if (q.length > 0 && ChannelGroupingManager.isGroupingEnabled(this)) {
            ChannelGroupingManager.groupChannels(matchedChannels, this)
                .map { group ->
                    val grouped = group.representative.copy(group.baseName)
                    grouped
                }
                .take(80)
        } else {
            matchedChannels.take(120)
        }

        // The adapter is created once with its click handlers; later calls only refresh
        // credentials and swap the list, so the handlers keep reading the current field values.
        if (channelAdapter == null) {
            channelAdapter = ChannelAdapter(
                slice,
                { channel ->
                    if (channelSearchMode) {
                        openChannelFromSearch(channel)
                    } else if (SharedPlayerManager.isPlayingChannel(channel.streamId)) {
                        openTvPlayer(channel)
                    } else {
                        playChannel(channel)
                    }
                },
                {
                    // The second callback only reloads the list while the favorites view ("-1") is
                    // shown, so changes to favorites appear at once there.
                    if (currentCategoryId == "-1") {
                        updateChannelList("-1")
                    }
                },
                dns, user, pass
            )
            rvChannels.adapter = channelAdapter
        } else {
            channelAdapter!!.setEpgCredentials(dns, user, pass)
            channelAdapter!!.updateList(slice)
        }
    }

    private fun openChannelFromSearch(channel: LiveStream) {
        // A channel without a category falls back to "0", the all-channels entry added in
        // usePreloadedData.
        val targetCategoryId = channel.categoryId ?: "0"
        
        // First close the search UI
        closeChannelSearch(true)
        
        // Set the context to the channel's category
        currentCategoryId = targetCategoryId
        val targetCategoryName = categories.firstOrNull { it.categoryId == targetCategoryId }?.categoryName ?: "Todos os Canais"
        tvSelectedCategory.text = targetCategoryName
        
        // Refresh the list for the background context
        updateChannelList(targetCategoryId)
        
        // Ensure the category picker is closed
        setCategoryPickerOpen(false)
        
        // Play the channel
        playChannel(channel)
        
        // If we found the category, move the focus index to it so when they navigate back up it's highlighted
        val foundIdx = categories.indexOfFirst { it.categoryId == targetCategoryId }
        if (foundIdx >= 0) {
            currentCategoryFocusIndex = foundIdx
        }
    }

    // Channels per category id, filled in the background
    private val channelsByCategory = HashMap<String, List<LiveStream>>()

    // --- D-Pad Focus Management ---
    private var currentCategoryFocusIndex = 0
    private lateinit var bannerRotationRunnable: Runnable

    private fun bindCategoryRecyclerAdapter() {
        rvCategories.adapter = CategoryAdapter(
            categories,
            { category ->
                when {
                    // "-2" is the search entry, not a real category; it opens search instead of
                    // loading a list.
                    category.categoryId == "-2" -> openChannelSearch()
                    // Restricted categories load only after the parental lock callback runs; the
                    // branch otherwise mirrors the plain case.
                    isAdultCategory(category.categoryName) -> showParentalLockDialog {
                        closeChannelSearch(false)
                        tvSelectedCategory.text = category.categoryName
                        setCategoryPickerOpen(false)
                        updateChannelList(category.categoryId)
                    }
                    else -> {
                        closeChannelSearch(false)
                        tvSelectedCategory.text = category.categoryName
                        setCategoryPickerOpen(false)
                        updateChannelList(category.categoryId)
                    }
                }
            },
            { _, index -> currentCategoryFocusIndex = index }
        )
    }

    /**
     * Fast category display using pre-loaded DataHolder data
     */
    private fun usePreloadedData() {
        // The three synthetic entries (search, favorites, all) always sit at the top, ahead of the
        // preference-ordered live categories, so category indexes are shifted by three.
        categories.clear()
        categories.add(Category("-2", "Pesquisar"))
        categories.add(Category("-1", "Favoritos"))
        categories.add(Category("0", "Todos os Canais"))
        categories.addAll(CategoryPreferencesManager.apply(this, "live", DataHolder.liveCategories))
        bindCategoryRecyclerAdapter()

        allChannels.clear()
        allChannels.addAll(DataHolder.liveStreams)

        buildChannelCacheAsync()

        // A pending football channel takes precedence over Globo/first channel
        if (openPendingFootballChannelIfNeeded()) {
            revealMainContent()
            return
        }

        // Atualizar UI - Tenta abrir a Globo automaticamente
        val targetCat = categories.filter { !isAdultCategory(it.categoryName) }.find { CategoryNameUtils.categoryContainsKeyword(it.categoryName, "Globo") }
        if (targetCat != null) {
            tvSelectedCategory.text = targetCat.categoryName
            updateChannelList(targetCat.categoryId)
            
            // Autoplay Globo if we are in live tab
            if (activeTabId == R.id.tab_live) {
                allChannels.find { it.categoryId == targetCat.categoryId }?.let { playChannel(it) }
            }
        } else {
            tvSelectedCategory.text = "Todos os Canais"
            updateChannelList("0")
            if (activeTabId == R.id.tab_live) {
                // Picks the first channel whose category is not restricted; a channel with an
                // unknown category counts as unrestricted because its name lookup falls back to an
                // empty string.
                allChannels.find { ch -> 
                    val catName = categories.find { it.categoryId == ch.categoryId }?.categoryName ?: ""
                    !isAdultCategory(catName)
                }?.let { playChannel(it) }
            }
        }
        revealMainContent()
    }

    private fun buildChannelCacheAsync() {
        // Runs off the main thread and writes into a plain HashMap, so lookups made before it
        // finishes may see missing categories.
        Thread {
            // Restricted category IDs
            val restrictedIds = categories.filter { isAdultCategory(it.categoryName) }.map { it.categoryId }.toSet()
            
            channelsByCategory["0"] = allChannels.filter { it.categoryId !in restrictedIds }

            channelsByCategory["-1"] = FavoriteManager.getFavoriteChannels(this@MainActivity, allChannels)

            // Only categories kept by the preferences filter get a cached list; the "0" and "-1"
            // entries are filled separately above.
            for (cat in CategoryPreferencesManager.apply(this@MainActivity, "live", DataHolder.liveCategories)) {
                channelsByCategory[cat.categoryId] = allChannels.filter { it.categoryId == cat.categoryId }
            }
        }.start()
    }



    private fun showTvLayout() {
        hideAllGrids()
        tvLayout.visibility = View.VISIBLE

        // Attach the shared player to this layout's view
        SharedPlayerManager.attachToView(this, playerView)
        attachPlayerListeners()
        SharedPlayerManager.resume()

        // Returning to this layout restarts the last channel only if the shared player is now on a
        // different one, avoiding a needless reload.
        if (lastPlayedChannel != null && !SharedPlayerManager.isPlayingChannel(lastPlayedChannel!!.streamId)) {
            playChannel(lastPlayedChannel!!)
        }

        handler.removeCallbacks(bannerRotationRunnable)

        // Focus the channel list once it is laid out
        rvChannels.post { rvChannels.requestFocus() }
    }

}
