package com.belbenix.unitvpro

import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.ViewTarget

class MainActivity : AppCompatActivity() {
    // â”€â”€â”€ Views â”€â”€â”€

    private lateinit var ivBanner: ImageView
    private lateinit var tvBannerTitle: TextView
    private lateinit var bannerDots: LinearLayout

    // Anime Grid Views
    private lateinit var ivAnime1: ImageView
    private lateinit var ivAnime2: ImageView
    private lateinit var ivAnime3: ImageView
    private lateinit var ivAnime4: ImageView
    private lateinit var ivAnime5: ImageView
    private lateinit var tvAnime1Title: TextView
    private lateinit var tvAnime2Title: TextView
    private lateinit var tvAnime3Title: TextView
    private lateinit var tvAnime4Title: TextView
    private lateinit var tvAnime5Title: TextView

    private fun populateAnimeGrid(items: List<SeriesStream>) {
        val poster = listOf(ivAnime1, ivAnime2, ivAnime3, ivAnime4, ivAnime5)
        val titles = listOf(tvAnime1Title, tvAnime2Title, tvAnime3Title, tvAnime4Title, tvAnime5Title)
        val cards = listOf(R.id.card_anime1, R.id.card_anime2, R.id.card_anime3, R.id.card_anime4, R.id.card_anime5)
        // Items past the fifth are skipped. With fewer than five items, the remaining slots keep
        // whatever they showed before.
        items.forEachIndexed { i, item ->
            if (i < poster.size) {
                loadImage(item.cover, poster[i]); titles[i].text = item.name
                findViewById<View>(cards[i]).setOnClickListener { openSeriesDetails(item) }
            }
        }
    }

    private fun fetchHighlightsContent() {
        val vodCats = DataHolder.vodCategories
        // Adult category ids are collected first so that both banner branches below can exclude
        // them, even when a 2026 category exists.
        val adultIds = vodCats.filter { isAdultCategory(it.categoryName) }.map { it.categoryId }
        // Categoria de lanÃ§amentos 2026, se existir
        val cat2026 = vodCats.find { CategoryNameUtils.categoryContainsKeyword(it.categoryName, "2026") }
        // Without a matching category, any five non-adult movies are used, in DataHolder.allMovies
        // order. If nothing qualifies, the views are left untouched.
        val bannerMovies = if (cat2026 != null)
            DataHolder.allMovies.filter { it.categoryId == cat2026.categoryId && it.categoryId !in adultIds }.take(5)
        else
            DataHolder.allMovies.filter { it.categoryId !in adultIds }.take(5)
        if (bannerMovies.isNotEmpty()) populateFromVod(bannerMovies)
    }

    fun isAdultCategory(name: String): Boolean =
        CategoryNameUtils.isAdultCategoryName(name)

    /**
     * Caches both source and transformed images on disk. A quarter-size thumbnail is shown while
     * the full image loads, and no crossfade is applied.
     */
    private fun loadImage(url: String?, iv: ImageView): ViewTarget<ImageView, Drawable> =
        Glide.with(this)
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .thumbnail(0.25f)
            .dontAnimate()
            .centerCrop()
            .into(iv)

    /**
     * Puts covers in Glide's disk cache ahead of display so later loadImage calls for the same
     * URLs can be served locally.
     */
    private fun preloadSeriesPosters(items: List<SeriesStream>) {
        items.forEach { item ->
            Glide.with(this)
                .load(item.cover)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .preload()
        }
    }

    /**
     * Looked up on each call rather than cached. Three slots fix the number of VOD items shown.
     */
    private fun getPosterViews(): List<ImageView> = listOf(
        findViewById(R.id.poster1),
        findViewById(R.id.poster2),
        findViewById(R.id.poster3)
    )

    private fun getCardViews(): List<CardView> = listOf(
        findViewById(R.id.card1),
        findViewById(R.id.card2),
        findViewById(R.id.card3)
    )

    private fun getTitleViews(): List<TextView> = listOf(
        findViewById(R.id.tv_title1),
        findViewById(R.id.tv_title2),
        findViewById(R.id.tv_title3)
    )

    // â”€â”€â”€ FunÃ§Ãµes de carregamento de conteÃºdo â”€â”€â”€

    private fun populateFromVod(items: List<VodStream>) {
        val posters = getPosterViews()
        val cards   = getCardViews()
        val titles  = getTitleViews()
        items.forEachIndexed { i, item ->
            if (i < posters.size) {
                // The i < 3 branch always holds here, since there are only three poster slots, so
                // the backdrop fallback is never reached and every slot shows streamIcon.
                val poster = if (i < 3) item.streamIcon
                             else item.backdropPath?.firstOrNull() ?: item.streamIcon
                loadImage(poster, posters[i])
                titles[i].text = item.name
                cards[i].setOnClickListener { openMovieDetails(item) }
            }
        }
    }

    private fun updateBannerView(movie: VodStream, index: Int) {
        tvBannerTitle.text = movie.name.uppercase()
        val bannerUrl = movie.backdropPath?.firstOrNull() ?: movie.streamIcon
        loadImage(bannerUrl, ivBanner)
        findViewById<View>(R.id.card_banner).setOnClickListener { openMovieDetails(movie) }
        // Only the dot at index is marked active. An index outside 0 until childCount leaves every
        // dot inactive.
        for (i in 0 until bannerDots.childCount) {
            val dot = bannerDots.getChildAt(i)
            // The cast assumes every child of bannerDots sits directly in a LinearLayout.
            // Reassigning layoutParams below is what makes the new width take effect.
            val lp = dot.layoutParams as LinearLayout.LayoutParams
            if (i == index) {
                dot.setBackgroundResource(R.drawable.bg_dot_active)
                // Dot widths are converted from dp to pixels. At density 2.0 the active dot is 32
                // px and an inactive dot is 16 px.
                lp.width = (16 * resources.displayMetrics.density).toInt()
            } else {
                dot.setBackgroundResource(R.drawable.bg_dot_inactive)
                lp.width = (8 * resources.displayMetrics.density).toInt()
            }
            dot.layoutParams = lp
        }
    }

    private fun selectTab(selectedTab: View) {
        val allTabs = listOf(R.id.tab_live, R.id.tab_highlights, R.id.tab_movies, R.id.tab_series, R.id.tab_novelas, R.id.tab_anime)
        // Every tab is first reset to the unselected gray at 14sp. The chosen one is then restyled
        // at the end, so no two tabs ever look active.
        allTabs.forEach { id ->
            findViewById<TextView>(id)?.apply {
                setTextColor(0xFFBDBDBD.toInt())
                textSize = 14f
                isSelected = (this.id == selectedTab.id)
            }
        }
        // The kids and futebol tabs are plain Views, so only their selected state changes and they
        // get no text styling.
        findViewById<View>(R.id.tab_kids_container)?.isSelected = (selectedTab.id == R.id.tab_kids_container)
        findViewById<View>(R.id.tab_futebol)?.isSelected = (selectedTab.id == R.id.tab_futebol)
        if (selectedTab is TextView) { selectedTab.setTextColor(0xFFFFFFFF.toInt()); selectedTab.textSize = 15f }
    }

    private fun setupCategoryClickListeners() {
        val tabLive      = findViewById<TextView>(R.id.tab_live)
        val tabMovies    = findViewById<TextView>(R.id.tab_movies)
        val tabSeries    = findViewById<TextView>(R.id.tab_series)
        val tabHighlights = findViewById<TextView>(R.id.tab_highlights)
        val tabKids      = findViewById<View>(R.id.tab_kids_container)
        val tabAnime     = findViewById<TextView>(R.id.tab_anime)
        val tabNovelas   = findViewById<TextView>(R.id.tab_novelas)
        val tabFutebol   = findViewById<View>(R.id.tab_futebol)

        // The finally block hides the loading indicator even if showTvLayout or selectTab throws.
        tabLive.setOnClickListener { rememberActiveTab(R.id.tab_live); scheduleTabLoading("Carregando TV ao vivo\u00e2\u20ac\u00a6"); try { showTvLayout(); selectTab(tabLive) } finally { hideTabLoading() } }
        tabMovies.setOnClickListener { rememberActiveTab(R.id.tab_movies); showMoviesLayout(); selectTab(tabMovies) }
        tabSeries.setOnClickListener { rememberActiveTab(R.id.tab_series); showSeriesLayout(); selectTab(tabSeries) }
        tabNovelas.setOnClickListener { rememberActiveTab(R.id.tab_novelas); showNovelasLayout(); selectTab(tabNovelas) }
        tabAnime.setOnClickListener { rememberActiveTab(R.id.tab_anime); showAnimeLayout(); selectTab(tabAnime) }

        tabHighlights.setOnClickListener {
            rememberActiveTab(R.id.tab_highlights)
            showGridLayout(); selectTab(tabHighlights); loadNovidades()
        }

        tabKids.setOnClickListener { rememberActiveTab(R.id.tab_kids_container); showKidsLayout(); selectTab(tabKids) }
        tabFutebol.setOnClickListener {
            // Football tab is not recorded with rememberActiveTab; it launches FutebolActivity
            // instead of swapping a layout.
            startFootballCacheOnDemand()
            selectTab(tabFutebol); startActivity(Intent(this, FutebolActivity::class.java))
        }
    }

}
