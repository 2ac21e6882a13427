package com.belbenix.unitvpro

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

class MainActivity : AppCompatActivity() {

    var activeTabId = 0 // R.id da aba atualmente selecionada

    private val handler = Handler(Looper.getMainLooper())

    private lateinit var epgProgressBarMain: View

    private lateinit var mainGrid: LinearLayout
    private lateinit var moviesGrid: View
    private lateinit var seriesGrid: View
    private lateinit var novelasGrid: View
    private lateinit var animeGrid: View
    private lateinit var kidsGrid: View
    private lateinit var tvLayout: ConstraintLayout

    private lateinit var ivCinema1: ImageView
    private lateinit var tvCinema1Title: TextView
    private lateinit var ivCinema2: ImageView
    private lateinit var tvCinema2Title: TextView
    
    private var bannerIndex = 0

    private val bannerRotationRunnable = object : Runnable {
        override fun run() {
            if (bannerMovies.isNotEmpty()) {
                // Wraps around the list; with 4 banner movies the index goes 1, 2, 3, 0. If the
                // list is empty the runnable stops and does not repost itself.
                bannerIndex = (bannerIndex + 1) % bannerMovies.size
                updateBannerView(bannerMovies[bannerIndex], bannerIndex)
                handler.postDelayed(this, 5000)
            }
        }
    }

    private var bannerMovies: List<VodStream> = emptyList()

    private lateinit var tabLoadingOverlay: View
    lateinit var tvTabLoadingMessage: TextView
    private var tabLoadingShowRunnable: Runnable? = null

    private fun resetEpgProgressBar() {
        val lp = epgProgressBarMain.layoutParams
        // A width of 0 empties the progress bar; layoutParams is reassigned so the view lays
        // itself out again.
        lp.width = 0
        epgProgressBarMain.layoutParams = lp
    }

    fun formatTimestamp(ts: Long): String {
        if (ts == 0L) return ""
        return try {
            val sdf = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
            // The timestamp is in seconds, so it is multiplied by 1000 for Date; 0 yields an empty
            // string, as does any formatting failure.
            sdf.format(java.util.Date(ts * 1000))
        } catch (_: Exception) { "" }
    }

    private fun openTvPlayer(channel: LiveStream) {
        val intent = Intent(this, TvPlayerActivity::class.java).apply {
            putExtra("STREAM_ID", channel.streamId)
            putExtra("CHANNEL_NAME", channel.name)
        }
        startActivity(intent)
    }

    /** Oculta todos os grids mas mantém o player/preview intactos em segundo plano */
    private fun hideAllGrids() {
        // Stops the showcase rotation so hidden cards are not updated in the background.
        stopShowcaseRotation()
        mainGrid.visibility = View.GONE
        moviesGrid.visibility = View.GONE
        seriesGrid.visibility = View.GONE
        novelasGrid.visibility = View.GONE
        animeGrid.visibility = View.GONE
        kidsGrid.visibility = View.GONE
        tvLayout.visibility = View.GONE
    }

    /** Exibe overlay de carregamento após um pequeno atraso. */
    private fun scheduleTabLoading(message: String) {
        cancelTabLoadingSchedule()
        tabLoadingShowRunnable = Runnable {
            // Clearing the reference first means a later cancel does not try to remove a runnable
            // that has already run.
            tabLoadingShowRunnable = null
            tvTabLoadingMessage.text = message
            tabLoadingOverlay.visibility = View.VISIBLE
        }
        // The overlay only appears if work is still running after 320 ms, so quick tab switches
        // never flash it.
        handler.postDelayed(tabLoadingShowRunnable!!, 320)
    }

    private fun cancelTabLoadingSchedule() {
        tabLoadingShowRunnable?.let { handler.removeCallbacks(it) }
        tabLoadingShowRunnable = null
    }

    private fun hideTabLoading() {
        cancelTabLoadingSchedule()
        tabLoadingOverlay.visibility = View.GONE
    }

    /**
     * Unlike scheduleTabLoading this shows the overlay immediately, after cancelling any delayed
     * show that could otherwise override the message.
     */
    private fun showCatalogRefreshLoading() {
        cancelTabLoadingSchedule()
        // The ellipsis here is built from three separate escaped characters, so the label shows
        // exactly those characters rather than a single ellipsis glyph.
        tvTabLoadingMessage.text = "Atualizando biblioteca\u00e2\u20ac\u00a6"
        tabLoadingOverlay.visibility = View.VISIBLE
    }

    /**
     * The overlay is always hidden, even when work throws, because hideTabLoading runs in finally
     * and also cancels a still pending show.
     */
    private inline fun runWithTabLoading(message: String, work: () -> Unit) {
        scheduleTabLoading(message)
        try {
            work()
        } finally {
            hideTabLoading()
        }
    }

    private fun showGridLayout() {
        hideAllGrids()
        mainGrid.visibility = View.VISIBLE
        // Each tab pauses the shared player and stops banner rotation; only applyMovieCards starts
        // rotation again.
        SharedPlayerManager.pause()
        handler.removeCallbacks(bannerRotationRunnable)
        // Foca no primeiro card
        findViewById<View>(R.id.card1).requestFocus()
    }

    private fun showMoviesLayout() {
        hideAllGrids()
        moviesGrid.visibility = View.VISIBLE
        SharedPlayerManager.pause()
        handler.removeCallbacks(bannerRotationRunnable)

        val cached = ShowcaseDatabase.get(this).loadTab("movies")
        if (cached.isNotEmpty()) {
            applyMovieCards(cached)
        }
        // Fills the cards from in-memory movies only when nothing is cached; the nav buttons are
        // set up in both cases.
        if (cached.isEmpty() && DataHolder.allMovies.isNotEmpty()) {
            // Sem cache: preenche os cards a partir dos filmes em memória.
            fetchMoviesDesignContent()
        }
        setupMovieNavButtons()
        findViewById<View>(R.id.card_banner)?.requestFocus()
    }

    private fun showKidsLayout() {
        hideAllGrids()
        kidsGrid.visibility = View.VISIBLE
        SharedPlayerManager.pause()
        handler.removeCallbacks(bannerRotationRunnable)

        val cached = ShowcaseDatabase.get(this).loadTab("kids")
        if (cached.isNotEmpty()) {
            applyKidsCards(cached)
        } else if (DataHolder.allMovies.isNotEmpty()) {
            fetchKidsDesignContent()
        }
        findViewById<View>(R.id.card_kids_main)?.requestFocus()
    }

    private fun showSeriesLayout() {
        hideAllGrids()
        seriesGrid.visibility = View.VISIBLE
        SharedPlayerManager.pause()
        handler.removeCallbacks(bannerRotationRunnable)

        val cached = ShowcaseDatabase.get(this).loadTab("series")
        if (cached.isNotEmpty()) {
            applySeriesCards(cached)
        } else if (DataHolder.allSeries.isNotEmpty()) {
            fetchSeriesDesignContent()
        }
        setupSeriesNavButtons()
        findViewById<View>(R.id.card_series_banner)?.requestFocus()
    }

    private fun showNovelasLayout() {
        hideAllGrids()
        novelasGrid.visibility = View.VISIBLE
        SharedPlayerManager.pause()
        handler.removeCallbacks(bannerRotationRunnable)

        val cached = ShowcaseDatabase.get(this).loadTab("novelas")
        if (cached.isNotEmpty()) {
            applyNovelasCards(cached)
        } else if (DataHolder.allSeries.isNotEmpty()) {
            fetchNovelasDesignContent()
        }
        setupNovelasNavButtons()
        findViewById<View>(R.id.card_novelas_banner)?.requestFocus()
    }

    private fun showAnimeLayout() {
        hideAllGrids()
        animeGrid.visibility = View.VISIBLE
        SharedPlayerManager.pause()
        handler.removeCallbacks(bannerRotationRunnable)
        // Clears any overlay left over from a previous tab before the asynchronous indexing
        // starts.
        hideTabLoading()

        val cached = ShowcaseDatabase.get(this).loadTab("anime")
        if (cached.isNotEmpty()) {
            applyAnimeCards(cached)
        } else if (DataHolder.allSeries.isNotEmpty()) {
            ShowcaseIndexer.indexAnimeAsync(this) {
                val fresh = ShowcaseDatabase.get(this).loadTab("anime")
                // The indexing callback may finish after the user has left the tab, so cards are
                // applied only while the anime tab is still active, and on the UI thread.
                if (fresh.isNotEmpty() && activeTabId == R.id.tab_anime) {
                    runOnUiThread { applyAnimeCards(fresh) }
                }
            }
        }
        findViewById<View>(R.id.card_anime1)?.requestFocus()
    }

    private fun applyMovieCards(cards: List<ShowcaseDatabase.ShowcaseCard>) {
        // The first four cards feed the rotating banner; extra1 and extra2 are swapped when
        // mapping a card to a VodStream, and the cinema cards below swap them the same way.
        val moviesInBanner = cards.take(4).map { c ->
            VodStream(
                name = c.name,
                streamId = c.itemId,
                streamIcon = c.coverUrl,
                coverImage = c.coverUrl?.let { listOf(it) },
                extra1 = c.extra2,
                extra2 = c.extra1
            )
        }
        val moviesInCollection = cards.drop(4)

        bannerMovies = moviesInBanner
        if (bannerMovies.isNotEmpty()) {
            bannerIndex = 0
            updateBannerView(bannerMovies[0], 0)
            // Removing any pending post first keeps a single rotation chain; without it, each call
            // would add another chain and the banner would advance faster.
            handler.removeCallbacks(bannerRotationRunnable)
            handler.postDelayed(bannerRotationRunnable, 5000)
        }

        if (moviesInCollection.isNotEmpty()) {
            val c1 = moviesInCollection[0]
            tvCinema1Title.text = c1.name
            loadImage(c1.coverUrl, ivCinema1)
            val vod = VodStream(
                c1.name, c1.itemId, c1.coverUrl, extra1 = c1.extra2, extra2 = c1.extra1
            )
            findViewById<View>(R.id.card_cinema1).setOnClickListener { openMovieDetails(vod) }
        }
        if (moviesInCollection.size >= 2) {
            val c2 = moviesInCollection[1]
            tvCinema2Title.text = c2.name
            loadImage(c2.coverUrl, ivCinema2)
            val vod = VodStream(
                c2.name, c2.itemId, c2.coverUrl, extra1 = c2.extra2, extra2 = c2.extra1
            )
            findViewById<View>(R.id.card_cinema2).setOnClickListener { openMovieDetails(vod) }
        }

        // Rotation uses the cards after the banner four, or all cards when there are four or
        // fewer, capped at eight; with 10 cards the pool is cards 5 to 10, six items.
        val pool = moviesInCollection.ifEmpty { cards }.take(8)
        startShowcaseRotation(
            listOf(
                ShowcaseSlot(R.id.card_cinema1, R.id.iv_cinema1, R.id.tv_cinema1_title, pool, "vod", 0),
                ShowcaseSlot(R.id.card_cinema2, R.id.iv_cinema2, R.id.tv_cinema2_title, pool, "vod", 1),
            )
        )
    }

}
