package com.belbenix.unitvpro

import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    // UI Components Canais
    internal lateinit var tvSelectedCategory: TextView
    private lateinit var notificationBadge: View

    // UI Components Filmes
    private lateinit var ivCinema1: ImageView
    private lateinit var ivCinema2: ImageView
    private lateinit var tvCinema1Title: TextView
    private lateinit var tvCinema2Title: TextView

    // Internal State
    private lateinit var categories: MutableList<Category>
    private lateinit var allChannels: MutableList<LiveStream>
    private lateinit var currentCategoryId: String
    private lateinit var handler: Handler
    internal var activeTabId: Int = R.id.tab_channels

    private lateinit var bannerMovies: List<VodStream>
    private var bannerIndex: Int = 0
    private lateinit var bannerRotationRunnable: Runnable

    // Recarrega as listas a partir do DataHolder e reaplica a categoria e a aba atuais.
    private fun applyRefreshedCatalogToUi() {
        if (!DataHolder.isDataLoaded()) return

        // The ID is saved before the lists are cleared, so the current selection can be checked
        // against the rebuilt categories.
        val keepId = currentCategoryId

        // --- Canais ao vivo ---
        categories.clear()
        // The pseudo-categories "-2", "-1" and "0" always head the list. Because "0" is always
        // present, the fallback below always points to an existing entry.
        categories.add(Category("-2", "Pesquisar"))
        categories.add(Category("-1", "Favoritos"))
        categories.add(Category("0", "Todos os Canais"))
        categories.addAll(CategoryPreferencesManager.apply(this@MainActivity, "live",
            DataHolder.getLiveCategories()
        ))
        bindCategoryRecyclerAdapter()
        allChannels.clear()
        allChannels.addAll(DataHolder.getLiveStreams())
        buildChannelCacheAsync()

        val keepIdValid = keepIdValid(keepId)
        if (keepIdValid) {
            val c = categories.find { it.categoryId == keepId }
            tvSelectedCategory.text = c?.categoryName ?: "Todos os Canais"
            updateChannelList(keepId)
        } else {
            tvSelectedCategory.text = "Todos os Canais"
            currentCategoryId = "0"
            updateChannelList("0")
        }

        // --- Filmes / outras seções (paridade com barras após atualizar) ---
        when (activeTabId) {
            R.id.tab_movies -> showMoviesLayout()
            R.id.tab_series -> showSeriesLayout()
            R.id.tab_novelas -> showNovelasLayout()
            R.id.tab_anime -> showAnimeLayout()
            R.id.tab_kids_container -> showKidsLayout()
            R.id.tab_highlights -> fetchHighlightsContent()
        }
    }

    private fun keepIdValid(id: String): Boolean =
        id.isNotEmpty() && categories.any { it.categoryId == id }

    private fun setupTopBarListeners() {
        findViewById<View>(R.id.iv_vpn).setOnClickListener {
            showVpnModal()
        }
        findViewById<View>(R.id.iv_reload).setOnClickListener {
            triggerFullCatalogRefresh()
        }
        findViewById<View>(R.id.iv_history).setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java))
        }
        findViewById<View>(R.id.btn_messages).setOnClickListener {
            showGlobalMessage()
        }
        findViewById<View>(R.id.iv_profile).setOnClickListener {
            showProfileDialog()
        }
        findViewById<View>(R.id.iv_settings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
    }

    internal fun checkNotifications() {
        val notice = DataHolder.getGlobalNotice()
        // The badge appears when the notice is active, or when a non-blank global message exists,
        // even if there is no notice.
        val hasNotice = (notice?.isActive == true) || !DataHolder.getGlobalMessage().isNullOrBlank()
        notificationBadge.visibility = if (hasNotice) View.VISIBLE else View.GONE
    }

    private fun fetchMoviesDesignContent() {
        if (!DataHolder.isDataLoaded()) return

        val cats = DataHolder.getVodCategories()
        val adultCatIds = cats.filter { isAdultCategory(it.categoryName) }.map { it.categoryId }
        // The first category whose name contains "2026" feeds the banner. Without one, every
        // non-adult movie is eligible.
        val cat2026 = cats.find { CategoryNameUtils.categoryContainsKeyword(it.categoryName, "2026") }
        val catCinema = cats.find { CategoryNameUtils.categoryContainsKeyword(it.categoryName, "Cinema") }

        // Movies in any category whose name counts as adult are excluded from both the banner and
        // the cinema cards.
        val allFilteredMovies = DataHolder.getAllMovies().filter { it.categoryId !in adultCatIds }

        val bannerList = if (cat2026 != null) {
            allFilteredMovies.filter { it.categoryId == cat2026.categoryId }
        } else {
            allFilteredMovies
        }
        // At most 4 banners are shown. If no movie is left after filtering, the previous banner
        // and its rotation are left unchanged.
        bannerMovies = bannerList.take(4)

        if (bannerMovies.isNotEmpty()) {
            bannerIndex = 0
            updateBannerView(bannerMovies[0], 0)
            // Pending rotations are cancelled before a new one is posted. Otherwise each refresh
            // would add another chain and the banner would advance faster.
            handler.removeCallbacks(bannerRotationRunnable)
            handler.postDelayed(bannerRotationRunnable, 5000)
        }

        val cinemaList = if (catCinema != null) {
            allFilteredMovies.filter { it.categoryId == catCinema.categoryId }
        } else {
            allFilteredMovies
        }

        // Each card is written only when a matching movie exists. With 0 or 1 movies, the card or
        // cards beyond that keep their earlier title, image and click target.
        if (cinemaList.size >= 1) {
            tvCinema1Title.text = cinemaList[0].name
            loadImage(cinemaList[0].streamIcon, ivCinema1)
            findViewById<View>(R.id.card_cinema1).setOnClickListener {
                openMovieDetails(cinemaList[0])
            }
        }
        if (cinemaList.size >= 2) {
            tvCinema2Title.text = cinemaList[1].name
            loadImage(cinemaList[1].streamIcon, ivCinema2)
            findViewById<View>(R.id.card_cinema2).setOnClickListener {
                openMovieDetails(cinemaList[1])
            }
        }
    }

    private fun fetchKidsDesignContent() {
        if (!DataHolder.isDataLoaded()) return
        val kidsMovies = CategoryNameUtils.selectKidsVodMovies(
            DataHolder.getAllMovies(),
            DataHolder.getVodCategories(),
        )
        val posterIds = listOf(
            R.id.iv_kids_main, R.id.iv_kids_small2, R.id.iv_kids_small3, R.id.iv_kids_small4, R.id.iv_kids_small5,
            R.id.iv_kids_rect1, R.id.iv_kids_rect2,
        )
        val titleIds = listOf(
            R.id.tv_kids_main_title, R.id.tv_kids_small2_title, R.id.tv_kids_small3_title, R.id.tv_kids_small4_title,
            R.id.tv_kids_small5_title, R.id.tv_kids_rect1_title, R.id.tv_kids_rect2_title,
        )
        val cardIds = listOf(
            R.id.card_kids_main, R.id.card_kids_small2, R.id.card_kids_small3, R.id.card_kids_small4,
            R.id.card_kids_small5, R.id.card_kids_rect1, R.id.card_kids_rect2,
        )
        // There are 7 slots, so extra movies are ignored. With fewer movies, the unused slots keep
        // whatever they showed before.
        kidsMovies.forEachIndexed { index, movie ->
            if (index < posterIds.size) {
                findViewById<TextView>(titleIds[index]).text = movie.name
                loadImage(movie.streamIcon, findViewById(posterIds[index]))
                findViewById<View>(cardIds[index]).setOnClickListener { openMovieDetails(movie) }
            }
        }
    }

    private fun seriesPoolForShowcase(): List<SeriesStream> {
        if (DataHolder.getAllSeries().isEmpty()) return emptyList()
        val adultIds = DataHolder.getSeriesCategories()
            .filter { isAdultCategory(it.categoryName) }
            .map { it.categoryId.trim() }
            .toSet()
        val pool = DataHolder.getAllSeries().filter { s ->
            val cid = s.categoryId?.trim()
            // Series with a missing or blank category ID are kept, since they cannot be matched to
            // an adult category.
            cid.isNullOrEmpty() || cid !in adultIds
        }
        // If filtering removes every series, all series are returned, adult ones included. So this
        // returns empty only when DataHolder has no series at all.
        return pool.ifEmpty { DataHolder.getAllSeries().toList() }
    }

    /** Pool de séries da vitrine; se vazio, séries de tópicos amplos embaralhadas e, por fim, todas embaralhadas. */
    internal fun resolveShowcasePool(): List<SeriesStream> {
        val strict = seriesPoolForShowcase()
        if (strict.isNotEmpty()) return strict
        // The fallback shuffles the series, so the showcase order changes on each call.
        return DataHolder.getAllSeries()
            .filter { CategoryNameUtils.matchesBroadShowcaseTopic(it.name) || CategoryNameUtils.matchesBroadShowcaseTopic(it.categoryName) }
            .shuffled()
            .ifEmpty { DataHolder.getAllSeries().shuffled() }
    }

}
