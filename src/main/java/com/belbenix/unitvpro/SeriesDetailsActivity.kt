/*
 * Shows a series' details screen. It first renders the name and cover passed in the launching
 * intent, then fetches full series info from the API returned by repository.getXtreamApi and fills
 * in the metadata, synopsis, range tabs and episode list. Episodes from all seasons are flattened
 * into one playback order, and that single list drives the 20-episode range tabs, the lookup of
 * the range holding the preferred episode, and the playlist handed to the player. The selected
 * range, the current episode's id, extension and name, and the favorite flag are activity fields
 * that the inner adapters also read. Credentials must be loaded from preferences before the
 * request or any stream URL is built, and saved playback progress decides which episode is
 * preselected and which badges are shown.
 */
package com.belbenix.unitvpro

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SeriesDetailsActivity : AppCompatActivity() {

    /**
     * Taken from the application singleton; used here only to get the API client for the
     * series-info request.
     */
    private val repository = UnitVApp.instance.repository

    /**
     * -1 means no id was passed. fetchSeriesInfo skips the network for any value <= 0, and
     * progressKeyForEpisode then returns null, so every episode reads as 0 progress.
     */
    private var currentSeriesId = -1
    /**
     * Saved into history and favorite items, and compared with suggestion categories in
     * bindSuggestedSeries.
     */
    internal var currentCategoryId: String? = null
    private var currentCover: String? = null
    /**
     * Stored without a trailing slash, because stream URLs append "/series/..." directly to it.
     */
    private var currentDns = ""
    private var currentUser = ""
    private var currentPass = ""
    /**
     * Blank means no episode is chosen yet. openPlayerForSelectedEpisode then falls back to the
     * first episode in playback order.
     */
    private var currentEpisodeId = ""
    private var currentEpisodeExt = "mp4"
    private var currentEpisodeName = ""
    /**
     * Stays empty until the info response arrives, so synopsis clicks do nothing before then.
     * normalizeSynopsis never returns blank text, so clicks work after any successful response.
     */
    private var fullSynopsis = ""
    private var isFavorite = false

    private lateinit var ivBg: ImageView
    private lateinit var ivPoster: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvMeta: TextView
    private lateinit var tvSynopsis: TextView
    private lateinit var btnFavorite: TextView
    private lateinit var tvSeasonCount: TextView
    private lateinit var rvSeasons: RecyclerView
    private lateinit var rvEpisodes: RecyclerView
    private lateinit var rvSuggested: RecyclerView
    private lateinit var loadingView: View

    /**
     * Holds either 1-based inclusive "start-end" labels or raw season keys. Elsewhere, any label
     * containing "-" is parsed as a range and any other label is used as an episodesMap key.
     */
    private val seasons = mutableListOf<String>()
    private var episodesMap: Map<String, List<Episode>> = emptyMap()
    /**
     * Kept across adapter rebuilds, so a new SeasonsAdapter highlights the same tab.
     */
    private var selectedSeasonRange: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the check fails, onCreate returns before setContentView, so no views are bound and
        // no data is loaded.
        if (!RuntimeLicenseGuard.check(this)) return
        ImmersiveUiHelper.apply(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_series_details)
        BrandingHelper.applyLogo(this, findViewById(R.id.iv_details_logo))

        // Credentials are read before readIntentAndRender because fetchSeriesInfo uses them right
        // away.
        val prefs = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE)
        currentDns = prefs.getString("DNS", "")?.trimEnd('/') ?: ""
        currentUser = prefs.getString("USER", "") ?: ""
        currentPass = prefs.getString("PASS", "") ?: ""

        // initUi must run first, since readIntentAndRender writes to the lateinit views it
        // assigns.
        initUi()
        readIntentAndRender()
    }

    private fun initUi() {
        ivBg = findViewById(R.id.iv_bg_wallpaper)
        ivPoster = findViewById(R.id.iv_poster)
        tvTitle = findViewById(R.id.tv_title)
        tvMeta = findViewById(R.id.tv_meta)
        tvSynopsis = findViewById(R.id.tv_synopsis)
        btnFavorite = findViewById(R.id.btn_favorite)
        tvSeasonCount = findViewById(R.id.tv_season_count)
        rvSeasons = findViewById(R.id.rv_seasons)
        rvEpisodes = findViewById(R.id.rv_episodes)
        rvSuggested = findViewById(R.id.rv_suggested)
        loadingView = findViewById(R.id.details_loading)

        rvSeasons.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvEpisodes.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvSuggested.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvSeasons.setHasFixedSize(true)
        rvEpisodes.setHasFixedSize(true)
        rvSuggested.setHasFixedSize(true)
        // With no item animator, the notifyItemChanged and notifyDataSetChanged calls in the
        // adapters redraw rows without change animations.
        rvSeasons.itemAnimator = null
        rvEpisodes.itemAnimator = null
        rvSuggested.itemAnimator = null

        findViewById<View>(R.id.btn_details_back).setOnClickListener { finish() }

        // The local flag is flipped before the store is toggled, so the button relies on the store
        // matching the value read in readIntentAndRender. The title comes from tvTitle, which
        // keeps the intent's name because the fetch never changes it.
        btnFavorite.setOnClickListener {
            isFavorite = !isFavorite
            updateFavoriteUi()
            val title = tvTitle.text.toString()
            HistoryManager.toggleFavorite(this, HistoryItem(currentSeriesId, title, currentCover, ContentType.SERIES, categoryId = currentCategoryId))
            Toast.makeText(this, if (isFavorite) "Adicionado aos favoritos" else "Removido dos favoritos", Toast.LENGTH_SHORT).show()
        }

        tvSynopsis.setOnClickListener {
            if (fullSynopsis.isNotBlank()) {
                val intent = Intent(this, SynopsisFullActivity::class.java)
                intent.putExtra("TITLE", tvTitle.text.toString())
                intent.putExtra("META", tvMeta.text.toString())
                intent.putExtra("SYNOPSIS", fullSynopsis)
                startActivity(intent)
            }
        }
    }

    private fun readIntentAndRender() {
        // Intent extras are read here, so a suggestion click that relaunches this activity with
        // new extras loads a different series.
        currentSeriesId = intent.getIntExtra("SERIES_ID", -1)
        currentCategoryId = intent.getStringExtra("CATEGORY_ID")
        val initialName = intent.getStringExtra("SERIES_NAME") ?: ""
        currentCover = intent.getStringExtra("SERIES_COVER")

        isFavorite = HistoryManager.isFavorite(this, currentSeriesId, ContentType.SERIES)
        updateFavoriteUi()
        bindImmediateContent(initialName, currentCover)

        // Recorded with the intent's name before the fetch, so the entry exists even if the
        // request fails.
        HistoryManager.addToHistory(this, HistoryItem(currentSeriesId, initialName, currentCover, ContentType.SERIES, categoryId = currentCategoryId))
        // Suggestions come from in-memory data and appear at once; the info request completes
        // asynchronously afterwards.
        bindSuggestedSeries()
        fetchSeriesInfo()
    }

    private fun bindImmediateContent(name: String, cover: String?) {
        tvTitle.text = name
        // Selecting the TextView lets a marquee-style title scroll.
        tvTitle.isSelected = true
        tvMeta.text = "Carregando informações..."
        tvSynopsis.text = "Sinopse indisponível no momento."
        tvSeasonCount.text = "Carregando episódios..."
        loadingView.visibility = View.VISIBLE

        // A quarter-size thumbnail loads first, and the same cover fills both the poster and the
        // background.
        Glide.with(this).load(cover).diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.25f).centerCrop().into(ivPoster)
        Glide.with(this).load(cover).diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.25f).centerCrop().into(ivBg)
    }

    private fun fetchSeriesInfo() {
        // With no valid id the spinner is hidden and the loading placeholders stay.
        if (currentSeriesId <= 0) {
            loadingView.visibility = View.GONE
            return
        }

        repository.getXtreamApi(currentDns)
            .getSeriesInfo(currentUser, currentPass, "get_series_info", currentSeriesId)
            .enqueue(object : Callback<SeriesInfoResponse> {
                override fun onResponse(call: Call<SeriesInfoResponse>, response: Response<SeriesInfoResponse>) {
                    // The spinner is hidden before the checks, so an unsuccessful or empty
                    // response leaves the placeholder texts in place without a spinner.
                    loadingView.visibility = View.GONE
                    if (!response.isSuccessful) return
                    val body = response.body() ?: return
                    val info = body.info

                    // Blank or missing fields get defaults. For example, rating "", year "2019"
                    // and genre null give "0.0 • 2019 • Série".
                    val year = info?.releaseDate?.takeIf { it.isNotBlank() } ?: "N/A"
                    val rating = info?.rating?.takeIf { it.isNotBlank() } ?: "0.0"
                    val genre = info?.genre?.takeIf { it.isNotBlank() } ?: "Série"
                    tvMeta.text = "$rating • $year • $genre"

                    fullSynopsis = normalizeSynopsis(info?.plot)
                    tvSynopsis.text = fullSynopsis

                    // Must be set before buildSeasonRanges, which derives the labels from this
                    // map.
                    episodesMap = body.episodes ?: emptyMap()
                    buildSeasonRanges()
                    updateSeasonsAdapter()

                    val ordered = episodesInPlaybackOrder()
                    // Among episodes with a positive percent, picks the one with the largest saved
                    // position, not the most recently watched. For example, A at 600000 ms (20%)
                    // beats B at 300000 ms (90%). Episodes without a parseable duration get 0% and
                    // are skipped. If none qualify, the first episode is used.
                    val lastPlayed = ordered
                        .filter { getEpisodeProgressPercent(it) > 0 }
                        .maxByOrNull { getEpisodeProgressMs(it) }
                        ?: ordered.firstOrNull()
                    if (lastPlayed != null) {
                        currentEpisodeId = lastPlayed.id.orEmpty()
                        currentEpisodeExt = lastPlayed.containerExtension?.takeIf { it.isNotBlank() } ?: "mp4"
                        currentEpisodeName = lastPlayed.title.orEmpty()
                    }

                    // The season count is the number of map keys, including keys whose episode
                    // lists are empty.
                    tvSeasonCount.text = "${episodesMap.size} temporadas • ${ordered.size} episódios"
                    if (seasons.isNotEmpty()) {
                        // The range holding the preselected episode wins, then the earlier
                        // selection, then the first tab. The seasons adapter is rebuilt so its
                        // highlight matches.
                        val targetRange = rangeForPreferredEpisode() ?: selectedSeasonRange ?: seasons.first()
                        selectedSeasonRange = targetRange
                        updateSeasonsAdapter()
                        updateEpisodesAdapter(targetRange, moveFocus = true)
                    }
                }

                override fun onFailure(call: Call<SeriesInfoResponse>, t: Throwable) {
                    loadingView.visibility = View.GONE
                    tvMeta.text = "Informações indisponíveis"
                    tvSeasonCount.text = "Episódios indisponíveis"
                }
            })
    }

    /**
     * Splits the ordered episodes into tabs of 20. For example, 45 episodes give "1-20", "21-40"
     * and "41-45". Raw season keys are used only when no episodes exist.
     */
    private fun buildSeasonRanges() {
        seasons.clear()
        val ordered = episodesInPlaybackOrder()

        if (ordered.isNotEmpty()) {
            val chunk = 20
            var start = 0
            while (start < ordered.size) {
                val end = minOf(start + chunk, ordered.size)
                seasons.add("${start + 1}-$end")
                start = end
            }
        } else {
            seasons.addAll(episodesMap.keys.sortedBy { it.toIntOrNull() ?: 0 })
        }

        // An existing selection is kept; the first label is used only when nothing was selected.
        if (selectedSeasonRange == null && seasons.isNotEmpty()) {
            selectedSeasonRange = seasons.first()
        }
    }

    /**
     * Season keys sort numerically and non-numeric keys count as 0, so "x", "1", "2" is the order
     * for keys "2", "1", "x". Within a season, episodes sort by episodeNum and then by id.
     */
    private fun episodesInPlaybackOrder(): List<Episode> {
        if (episodesMap.isEmpty()) return emptyList()
        return episodesMap.keys.sortedBy { it.toIntOrNull() ?: 0 }.flatMap { key ->
            (episodesMap[key] ?: emptyList()).sortedWith(
                compareBy<Episode> { it.episodeNum ?: 0 }.thenBy { it.id.orEmpty() }
            )
        }
    }

    /**
     * Episodes with blank ids are dropped, so indexes here can differ from
     * episodesInPlaybackOrder.
     */
    private fun episodeRefsForPlayer(): List<SeriesEpisodeRef> {
        return episodesInPlaybackOrder().mapNotNull { ep ->
            val id = ep.id
            if (id.isNullOrBlank()) return@mapNotNull null
            SeriesEpisodeRef(
                id = id,
                extension = ep.containerExtension?.takeIf { it.isNotBlank() } ?: "mp4",
                title = ep.title.orEmpty()
            )
        }
    }

    /**
     * A new adapter is built on each call. Its selectedPos is taken from selectedSeasonRange when
     * it is constructed.
     */
    private fun updateSeasonsAdapter() {
        rvSeasons.adapter = SeasonsAdapter(seasons) { selected ->
            selectedSeasonRange = selected
            updateEpisodesAdapter(selected, moveFocus = true)
        }
    }

    /**
     * Maps the current episode's 0-based playback index to a tab. For example, with index 25,
     * "21-40" becomes 20..39 and matches. For key labels, membership in that season's list is
     * checked instead.
     */
    private fun rangeForPreferredEpisode(): String? {
        val targetId = currentEpisodeId
        if (targetId.isBlank()) return null

        val ordered = episodesInPlaybackOrder()
        if (ordered.isEmpty()) return null
        val index = ordered.indexOfFirst { it.id == targetId }
        if (index < 0) return null
        for (range in seasons) {
            if (!range.contains("-")) {
                val episodesInSeason = episodesMap[range].orEmpty()
                if (episodesInSeason.any { it.id == targetId }) return range
                continue
            }
            val parts = range.split("-")
            val start = (parts.getOrNull(0)?.toIntOrNull() ?: 1) - 1
            val end = (parts.getOrNull(1)?.toIntOrNull() ?: (start + 1)) - 1
            if (index in start..end) return range
        }
        return null
    }

    /**
     * A label like "41-45" with 45 episodes yields subList(40, 45). The end is capped at the list
     * size and the start at lastIndex, so a stale label stays within bounds.
     */
    private fun updateEpisodesAdapter(range: String, moveFocus: Boolean = false) {
        val ordered = episodesInPlaybackOrder()
        val list = if (range.contains("-")) {
            val parts = range.split("-")
            val start = (parts.getOrNull(0)?.toIntOrNull() ?: 1).coerceAtLeast(1)
            val end = (parts.getOrNull(1)?.toIntOrNull() ?: start).coerceAtLeast(start)
            if (ordered.isEmpty()) emptyList() else ordered.subList((start - 1).coerceAtMost(ordered.lastIndex), end.coerceAtMost(ordered.size))
        } else {
            episodesMap[range] ?: emptyList()
        }

        // A click records the episode as current and opens the player. The adapter then rebinds to
        // move the highlight.
        rvEpisodes.adapter = EpisodesAdapter(list) { episode ->
            currentEpisodeId = episode.id.orEmpty()
            currentEpisodeExt = episode.containerExtension?.takeIf { it.isNotBlank() } ?: "mp4"
            currentEpisodeName = episode.title.orEmpty()
            openPlayerForSelectedEpisode()
        }

        // Posted so the scroll and focus run after the new adapter lays out. If the target row is
        // not yet attached, the list itself takes focus.
        if (moveFocus && list.isNotEmpty()) {
            val targetIndex = list.indexOfFirst { it.id == currentEpisodeId }.takeIf { it >= 0 } ?: 0
            rvEpisodes.post {
                rvEpisodes.scrollToPosition(targetIndex)
                rvEpisodes.findViewHolderForAdapterPosition(targetIndex)?.itemView?.requestFocus()
                    ?: rvEpisodes.requestFocus()
            }
        }
    }

    /**
     * Builds up to 15 suggestions, excluding this series and anything isAdultContent flags.
     */
    private fun bindSuggestedSeries() {
        val all = DataHolder.allSeries
        if (all.isEmpty()) {
            rvSuggested.adapter = SuggestedSeriesAdapter(emptyList())
            return
        }

        val animeLikeIds = CategoryNameUtils.animeSeriesCategoryIds(DataHolder.seriesCategories)
        // In an anime-like category, any anime-like category counts as a match.
        val contextCategoryIsAnime = currentCategoryId != null && animeLikeIds.contains(currentCategoryId)

        val sameCategory = all.asSequence()
            .filter { it.seriesId != currentSeriesId }
            .filter { item ->
                when {
                    contextCategoryIsAnime -> animeLikeIds.contains(item.categoryId)
                    // With no category context, every series passes this filter.
                    currentCategoryId.isNullOrBlank() -> true
                    else -> item.categoryId == currentCategoryId
                }
            }
            .filter { !isAdultContent(it.name, it.categoryId) }
            .take(15)
            .toList()

        // Ten or more same-category items are used as they are. Otherwise items from the whole
        // catalog fill up to 15; for example, 4 matches allow up to 11 fillers. usedIds.add
        // returns false for ids already taken, so no series appears twice.
        val items = if (sameCategory.size >= 10) {
            sameCategory
        } else {
            val usedIds = sameCategory.map { it.seriesId }.toHashSet()
            val fillers = all.asSequence()
                .filter { it.seriesId != currentSeriesId && usedIds.add(it.seriesId) }
                .filter { !isAdultContent(it.name, it.categoryId) }
                .take(15 - sameCategory.size)
                .toList()
            sameCategory + fillers
        }

        rvSuggested.adapter = SuggestedSeriesAdapter(items.take(15))
    }

    /**
     * For example, "a\r\n\r\n\r\nb" becomes "a\n\nb".
     */
    private fun normalizeSynopsis(raw: String?): String {
        val cleaned = raw
            ?.replace("\r\n", "\n")
            ?.replace("\r", "\n")
            ?.replace(Regex("\n{3,}"), "\n\n")
            ?.trim()
            .orEmpty()
        // CRLF pairs and lone carriage returns become newlines and runs of three or more newlines
        // collapse to one blank line; empty text gets a placeholder.
        return if (cleaned.isBlank()) "Sem sinopse disponível." else cleaned
    }

    /**
     * If no episode is chosen, the first in playback order is used. With no episodes at all, a
     * toast is shown instead.
     */
    private fun openPlayerForSelectedEpisode() {
        if (currentEpisodeId.isBlank()) {
            val first = episodesInPlaybackOrder().firstOrNull()
            currentEpisodeId = first?.id.orEmpty()
            currentEpisodeExt = first?.containerExtension?.takeIf { it.isNotBlank() } ?: "mp4"
            currentEpisodeName = first?.title.orEmpty()
        }
        if (currentEpisodeId.isBlank()) {
            Toast.makeText(this, "Selecione um episódio primeiro", Toast.LENGTH_SHORT).show()
            return
        }

        // The URL has the form dns/series/user/pass/id.ext, with the id and extension of the
        // chosen episode.
        val streamUrl = "$currentDns/series/$currentUser/$currentPass/$currentEpisodeId.$currentEpisodeExt"
        val episodeKey = PlaybackProgressStore.seriesEpisodeKey(currentSeriesId, currentEpisodeId)
        // The resume position comes from the same per-episode key the list uses for its progress
        // badges.
        val startPos = PlaybackProgressStore.getMs(this, episodeKey)

        val intent = Intent(this, PlayerActivity::class.java)
        intent.putExtra("VIDEO_URL", streamUrl)
        intent.putExtra("START_POSITION", startPos)
        intent.putExtra("SERIES_ID", currentSeriesId)
        intent.putExtra("EPISODE_ID", currentEpisodeId)
        // The full ordered playlist is passed as JSON together with the chosen episode id.
        intent.putExtra("SERIES_EPISODES_JSON", Gson().toJson(episodeRefsForPlayer()))
        intent.putExtra("TITLE", tvTitle.text.toString())
        intent.putExtra("POSTER", currentCover)
        intent.putExtra("CONTENT_TYPE", "series")
        intent.putExtra("EPISODE_NAME", currentEpisodeName)
        startActivity(intent)
    }

    private fun updateFavoriteUi() {
        btnFavorite.text = if (isFavorite) "Favoritada" else "Favoritar"
        btnFavorite.setCompoundDrawablesWithIntrinsicBounds(
            if (isFavorite) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off,
            0,0,0
        )
    }

    /**
     * The name is checked case-insensitively against fixed words first. An unknown or null
     * category id then yields false.
     */
    private fun isAdultContent(name: String?, categoryId: String?): Boolean {
        val n = name.orEmpty()
        if (listOf("Adulto", "Adultos", "XXX", "Onlyfans", "Erotico", "Erótico").any { n.contains(it, true) }) return true
        val cat = categoryId?.let { id -> DataHolder.seriesCategories.firstOrNull { it.categoryId == id } } ?: return false
        return CategoryNameUtils.isAdultCategoryName(cat.categoryName)
    }

    /**
     * Returns null for a missing or blank episode id or a non-positive series id, so no progress
     * is looked up.
     */
    private fun progressKeyForEpisode(episode: Episode): String? {
        val episodeId = episode.id ?: return null
        if (episodeId.isBlank() || currentSeriesId <= 0) return null
        return PlaybackProgressStore.seriesEpisodeKey(currentSeriesId, episodeId)
    }

    private fun getEpisodeProgressMs(episode: Episode): Long {
        val key = progressKeyForEpisode(episode) ?: return 0L
        return PlaybackProgressStore.getMs(this, key)
    }

    /**
     * For example, 1,350,000 ms saved with a duration of "00:45:00" (2,700,000 ms) gives 50. The
     * result is clamped to 0..100.
     */
    private fun getEpisodeProgressPercent(episode: Episode): Int {
        val saved = getEpisodeProgressMs(episode)
        if (saved <= 0L) return 0
        val totalMs = parseDurationMs(episode.info?.duration)
        if (totalMs <= 0L) return 0
        return ((saved * 100L) / totalMs).toInt().coerceIn(0, 100)
    }

    /**
     * Reads h:m:s, m:s or plain seconds. For example, "1:02:03" gives 3723 s (3,723,000 ms),
     * "45:30" gives 2730 s and "90" gives 90 s. Non-numeric pieces are dropped before counting.
     */
    private fun parseDurationMs(raw: String?): Long {
        if (raw.isNullOrBlank()) return 0L
        val parts = raw.trim().split(":").mapNotNull { it.toLongOrNull() }
        if (parts.isEmpty()) return 0L
        val totalSeconds = when (parts.size) {
            3 -> parts[0] * 3600L + parts[1] * 60L + parts[2]
            2 -> parts[0] * 60L + parts[1]
            else -> parts[0]
        }
        return totalSeconds * 1000L
    }

    inner class SeasonsAdapter(private val list: List<String>, private val onClick: (String) -> Unit) : RecyclerView.Adapter<SeasonsAdapter.VH>() {
        /**
         * Starts on the tab matching selectedSeasonRange, or on 0 when the label is absent.
         */
        private var selectedPos = selectedSeasonRange?.let { list.indexOf(it) }?.takeIf { it >= 0 } ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = VH(LayoutInflater.from(parent.context).inflate(R.layout.item_season, parent, false))
        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.tv.text = list[position]
            holder.tv.isSelected = selectedPos == position
            // The old and new positions are both rebound so only one tab shows as selected.
            holder.itemView.setOnClickListener {
                val prev = selectedPos
                selectedPos = holder.bindingAdapterPosition
                notifyItemChanged(prev)
                notifyItemChanged(selectedPos)
                onClick(list[position])
            }
        }

        override fun getItemCount(): Int = list.size

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tv: TextView = v.findViewById(R.id.tv_season_name)
        }
    }

    /**
     * Reads the activity's currentEpisodeId and saved progress on every bind, so a rebind reflects
     * the latest selection.
     */
    inner class EpisodesAdapter(private val list: List<Episode>, private val onClick: (Episode) -> Unit) : RecyclerView.Adapter<EpisodesAdapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = VH(LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val ep = list[position]
            val progressPercent = getEpisodeProgressPercent(ep)
            val progressMs = getEpisodeProgressMs(ep)

            // Without an episodeNum, the number falls back to the row's position within this
            // range.
            holder.tv.text = "EP ${ep.episodeNum ?: (position + 1)}"
            holder.subtitle.text = ep.title ?: "Episódio"
            holder.subtitle.isSelected = holder.root.hasFocus()
            holder.root.isSelected = ep.id == currentEpisodeId
            holder.progress.progress = progressPercent

            // The current episode with progress shows a resume badge, other episodes with progress
            // show their percent, and episodes with no progress hide the badge.
            when {
                ep.id == currentEpisodeId && progressMs > 0L -> {
                    holder.badge.visibility = View.VISIBLE
                    holder.badge.text = "Continuar assistindo"
                }
                progressMs > 0L -> {
                    holder.badge.visibility = View.VISIBLE
                    holder.badge.text = "Assistido $progressPercent%"
                }
                else -> holder.badge.visibility = View.GONE
            }

            holder.root.setOnFocusChangeListener { _, hasFocus ->
                holder.subtitle.isSelected = hasFocus
            }

            holder.root.setOnClickListener {
                onClick(ep)
                // Runs after onClick has updated currentEpisodeId, so every row rebinds with the
                // new highlight.
                notifyDataSetChanged()
            }
        }

        override fun getItemCount(): Int = list.size

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tv: TextView = v.findViewById(R.id.tv_episode_num)
            val subtitle: TextView = v.findViewById(R.id.tv_episode_title)
            val badge: TextView = v.findViewById(R.id.tv_episode_badge)
            val progress: ProgressBar = v.findViewById(R.id.progress_episode)
            val root: View = v.findViewById(R.id.layout_episode_item)
        }
    }

    /**
     * Each click opens another instance of this activity on top, with the suggested series'
     * extras.
     */
    inner class SuggestedSeriesAdapter(private val list: List<SeriesStream>) : RecyclerView.Adapter<SuggestedSeriesAdapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = VH(LayoutInflater.from(parent.context).inflate(R.layout.item_suggested_movie, parent, false))
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tv.text = item.name
            Glide.with(holder.itemView.context).load(item.cover).diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.25f).centerCrop().into(holder.iv)
            holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                holder.tv.isSelected = hasFocus
                // A focused card scales to 1.06 over 120 ms and returns to 1 when focus leaves.
                holder.root.animate().scaleX(if (hasFocus) 1.06f else 1f).scaleY(if (hasFocus) 1.06f else 1f).setDuration(120).start()
            }
            holder.itemView.setOnClickListener {
                val i = Intent(this@SeriesDetailsActivity, SeriesDetailsActivity::class.java)
                i.putExtra("SERIES_ID", item.seriesId)
                i.putExtra("SERIES_NAME", item.name)
                i.putExtra("SERIES_COVER", item.cover)
                i.putExtra("CATEGORY_ID", item.categoryId)
                startActivity(i)
            }
        }
        override fun getItemCount(): Int = list.size
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val root: CardView = v.findViewById(R.id.card_root)
            val iv: ImageView = v.findViewById(R.id.iv_poster)
            val tv: TextView = v.findViewById(R.id.tv_name)
        }
    }

    /**
     * Immersive mode is applied again each time the window regains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) ImmersiveUiHelper.reapply(this)
    }
}
