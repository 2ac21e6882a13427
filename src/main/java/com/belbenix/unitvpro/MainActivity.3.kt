package com.belbenix.unitvpro

import android.content.Intent
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

@OptIn(UnstableApi::class)
class MainActivity : AppCompatActivity() {


    /**
     * Set when a channel plays in the preview. The preview tap, favorite and guide actions read it
     * and do nothing while it is null.
     */
    private var lastPlayedChannel: LiveStream? = null
    private lateinit var tvAccountExpiryTop: TextView
    // Views
    private lateinit var rvChannels: RecyclerView
    private lateinit var rvCategories: RecyclerView
    private lateinit var etChannelSearch: EditText
    private lateinit var playerView: PlayerView
    private lateinit var categoryContainer: LinearLayout
    private lateinit var mainGrid: LinearLayout
    private lateinit var moviesGrid: android.view.View
    private lateinit var seriesGrid: android.view.View
    private lateinit var novelasGrid: android.view.View
    private lateinit var animeGrid: android.view.View
    private lateinit var kidsGrid: android.view.View
    private lateinit var tvLayout: ConstraintLayout
    private lateinit var tvLoadingSpeed: TextView
    private lateinit var notificationBadge: android.view.View
    private lateinit var tabLoadingOverlay: android.view.View
    internal lateinit var tvTabLoadingMessage: TextView
    
    // Player Overlays
    private lateinit var tvChannelNameEPG: TextView
    private lateinit var btnFavoritePlayer: ImageView
    private lateinit var btnQuality: TextView
    private lateinit var btnGuidePlayer: TextView
    private lateinit var tvCurrentProgramPlayer: TextView
    private lateinit var epgProgressBarMain: android.view.View
    
    /**
     * Connection values passed to EpgGuideDialog. They start empty and are read when the guide
     * opens.
     */
    private var dns: String = ""
    private var user: String = ""
    private var pass: String = ""
    /**
     * "-1" marks the favorites list. The favorite toggle compares against this value to decide
     * whether to refresh the channel list.
     */
    private var currentCategoryId: String? = null
    
    // Banner/Carousel views
    private lateinit var ivBanner: ImageView
    private lateinit var tvBannerTitle: TextView
    private lateinit var ivCinema1: ImageView
    private lateinit var tvCinema1Title: TextView
    private lateinit var ivCinema2: ImageView
    private lateinit var tvCinema2Title: TextView
    private lateinit var bannerDots: LinearLayout
    
    // Kids section views
    private lateinit var ivKidsMain: ImageView
    private lateinit var tvKidsMainTitle: TextView
    private lateinit var ivKidsSmall2: ImageView
    private lateinit var tvKidsSmall2Title: TextView
    private lateinit var ivKidsSmall3: ImageView
    private lateinit var tvKidsSmall3Title: TextView
    private lateinit var ivKidsSmall4: ImageView
    private lateinit var tvKidsSmall4Title: TextView
    private lateinit var ivKidsSmall5: ImageView
    private lateinit var tvKidsSmall5Title: TextView
    private lateinit var ivKidsRect1: ImageView
    private lateinit var tvKidsRect1Title: TextView
    private lateinit var ivKidsRect2: ImageView
    private lateinit var tvKidsRect2Title: TextView

    // Series section views
    private lateinit var ivSeriesBanner: ImageView
    private lateinit var tvSeriesBannerTitle: TextView
    private lateinit var ivSeriesNovelas: ImageView
    private lateinit var tvSeriesNovelasTitle: TextView
    private lateinit var ivSeriesGloboplay: ImageView
    private lateinit var tvSeriesGloboplayTitle: TextView
    
    private lateinit var ivNovelasBanner: ImageView
    private lateinit var tvNovelasBannerTitle: TextView
    private lateinit var ivNovelasPoster1: ImageView
    private lateinit var tvNovelasPoster1Title: TextView
    private lateinit var ivNovelasPoster2: ImageView
    private lateinit var tvNovelasPoster2Title: TextView

    private lateinit var ivAnime1: ImageView
    private lateinit var tvAnime1Title: TextView
    private lateinit var ivAnime2: ImageView
    private lateinit var tvAnime2Title: TextView
    private lateinit var ivAnime3: ImageView
    private lateinit var tvAnime3Title: TextView
    private lateinit var ivAnime4: ImageView
    private lateinit var tvAnime4Title: TextView
    private lateinit var ivAnime5: ImageView
    private lateinit var tvAnime5Title: TextView

    

    internal lateinit var tvSelectedCategory: TextView
    
    
    private lateinit var playerLoading: android.view.View





    /**
     * Looks up every view this activity keeps a reference to and wires click handlers. Each
     * lateinit field is first assigned here, so any method reading those fields before this runs
     * throws UninitializedPropertyAccessException.
     */
    private fun initUI() {
        categoryContainer = findViewById(R.id.category_container)
        mainGrid = findViewById(R.id.main_grid)
        moviesGrid = findViewById(R.id.movies_grid)
        seriesGrid = findViewById(R.id.series_grid)
        novelasGrid = findViewById(R.id.novelas_grid)
        animeGrid = findViewById(R.id.anime_grid)
        kidsGrid = findViewById(R.id.kids_grid)
        tvLayout = findViewById(R.id.tv_layout)
        playerLoading = findViewById(R.id.player_loading)
        tvLoadingSpeed = findViewById(R.id.tv_loading_speed)
        notificationBadge = findViewById(R.id.notification_badge)
        tvAccountExpiryTop = findViewById(R.id.tv_account_expiry_top)
        tabLoadingOverlay = findViewById(R.id.tab_loading_overlay)
        tvTabLoadingMessage = findViewById(R.id.tv_tab_loading_message)
        
        
        playerView = findViewById(R.id.player_view)
        // The built-in controls are turned off here. The favorite, quality and guide overlays
        // wired at the end of this method act on the preview in their place.
        playerView.useController = false
        
        // Keep the last frame visible when the player is reset
        try {
            // Wrapped in try/catch so that an exception thrown while setting this option does not
            // abort the rest of the view setup below it.
            playerView.setKeepContentOnPlayerReset(true)
        } catch (e: Exception) {
            // ignored
        }

        

        
        rvChannels = findViewById(R.id.rv_channels)
        rvCategories = findViewById(R.id.rv_categories)
        etChannelSearch = findViewById(R.id.et_channel_search)
        
        tvSelectedCategory = findViewById(R.id.tv_selected_category)
        
        
        tvChannelNameEPG = findViewById(R.id.tv_channel_name)
        btnFavoritePlayer = findViewById(R.id.btn_favorite_player)
        btnQuality = findViewById(R.id.btn_quality_player)
        btnGuidePlayer = findViewById(R.id.btn_guide_player)
        tvCurrentProgramPlayer = findViewById(R.id.tv_current_program_player)
        epgProgressBarMain = findViewById(R.id.epg_progress_bar_main)
        
        // Banner/Carousel
        ivBanner = findViewById(R.id.iv_banner)
        tvBannerTitle = findViewById(R.id.tv_banner_title)
        ivCinema1 = findViewById(R.id.iv_cinema1)
        tvCinema1Title = findViewById(R.id.tv_cinema1_title)
        ivCinema2 = findViewById(R.id.iv_cinema2)
        tvCinema2Title = findViewById(R.id.tv_cinema2_title)
        bannerDots = findViewById(R.id.banner_dots)
        
        // Movie genre buttons
        findViewById<android.view.View>(R.id.btn_genre).setOnClickListener {
            val intent = Intent(this, MovieCategoryActivity::class.java)
            // "0" is the ID these screens receive when no specific category is chosen. The genre,
            // "all" and unmatched-keyword buttons all send it.
            intent.putExtra("CATEGORY_ID", "0")
            intent.putExtra("CATEGORY_NAME", "Categorias")
            startActivity(intent)
        }
        findViewById<android.view.View>(R.id.btn_2026).setOnClickListener {
            // Picks the first VOD category whose name holds either keyword. If none matches, the
            // screen opens with ID "0" and the fallback title, the same ID the "Categorias" button
            // passes.
            val cat = DataHolder.vodCategories.find { CategoryNameUtils.categoryContainsAnyKeyword(it.categoryName, listOf("2026", "LanÃ§amentos")) }
            val intent = Intent(this, MovieCategoryActivity::class.java)
            intent.putExtra("CATEGORY_ID", cat?.categoryId ?: "0")
            intent.putExtra("CATEGORY_NAME", cat?.categoryName ?: "LanÃ§amentos")
            startActivity(intent)
        }
        findViewById<android.view.View>(R.id.btn_cinema).setOnClickListener {
            // Matching is by name keyword, not by a fixed ID, so the chosen category follows
            // whatever names the loaded list carries. If DataHolder.vodCategories is still empty,
            // find returns null and the "0" fallback is used.
            val cat = DataHolder.vodCategories.find { CategoryNameUtils.categoryContainsKeyword(it.categoryName, "Cinema") }
            val intent = Intent(this, MovieCategoryActivity::class.java)
            intent.putExtra("CATEGORY_ID", cat?.categoryId ?: "0")
            intent.putExtra("CATEGORY_NAME", cat?.categoryName ?: "Cinema")
            startActivity(intent)
        }
        // "All" button, opened through the parental lock dialog
        findViewById<android.view.View>(R.id.btn_all).setOnClickListener {
            // The category screen starts only from the callback passed to the dialog. Moving
            // startActivity outside the lambda would open every category without passing the lock.
            showParentalLockDialog {
                val intent = Intent(this, MovieCategoryActivity::class.java)
                intent.putExtra("CATEGORY_ID", "0")
                intent.putExtra("CATEGORY_NAME", getString(R.string.all_categories_title))
                startActivity(intent)
            }
        }
        
        // Kids section views
        ivKidsMain = findViewById(R.id.iv_kids_main)
        tvKidsMainTitle = findViewById(R.id.tv_kids_main_title)
        ivKidsSmall2 = findViewById(R.id.iv_kids_small2)
        tvKidsSmall2Title = findViewById(R.id.tv_kids_small2_title)
        ivKidsSmall3 = findViewById(R.id.iv_kids_small3)
        tvKidsSmall3Title = findViewById(R.id.tv_kids_small3_title)
        ivKidsSmall4 = findViewById(R.id.iv_kids_small4)
        tvKidsSmall4Title = findViewById(R.id.tv_kids_small4_title)
        ivKidsSmall5 = findViewById(R.id.iv_kids_small5)
        tvKidsSmall5Title = findViewById(R.id.tv_kids_small5_title)
        ivKidsRect1 = findViewById(R.id.iv_kids_rect1)
        tvKidsRect1Title = findViewById(R.id.tv_kids_rect1_title)
        ivKidsRect2 = findViewById(R.id.iv_kids_rect2)
        tvKidsRect2Title = findViewById(R.id.tv_kids_rect2_title)
        
        // Kids card category button - launches KidsCategoryActivity
        findViewById<android.view.View>(R.id.card_kids_category).setOnClickListener {
            startActivity(Intent(this, KidsCategoryActivity::class.java))
        }
        
        // Series section views
        ivSeriesBanner = findViewById(R.id.iv_series_banner)
        tvSeriesBannerTitle = findViewById(R.id.tv_series_banner_title)
        ivSeriesNovelas = findViewById(R.id.iv_series_novelas)
        tvSeriesNovelasTitle = findViewById(R.id.tv_series_novelas_title)
        ivSeriesGloboplay = findViewById(R.id.iv_series_globoplay)
        tvSeriesGloboplayTitle = findViewById(R.id.tv_series_globoplay_title)
        
        // Novelas section views
        ivNovelasBanner = findViewById(R.id.iv_novelas_banner)
        tvNovelasBannerTitle = findViewById(R.id.tv_novelas_banner_title)
        ivNovelasPoster1 = findViewById(R.id.iv_novelas_poster1)
        tvNovelasPoster1Title = findViewById(R.id.tv_novelas_poster1_title)
        ivNovelasPoster2 = findViewById(R.id.iv_novelas_poster2)
        tvNovelasPoster2Title = findViewById(R.id.tv_novelas_poster2_title)
        
        // Series genre buttons
        findViewById<android.view.View>(R.id.btn_series_genre).setOnClickListener {
            val intent = Intent(this, SeriesCategoryActivity::class.java)
            intent.putExtra("CATEGORY_ID", "0")
            intent.putExtra("CATEGORY_NAME", "Categorias")
            startActivity(intent)
        }
        findViewById<android.view.View>(R.id.btn_series_national).setOnClickListener {
            // Series buttons search DataHolder.seriesCategories rather than the VOD list. Each one
            // takes the first name match in list order, so with duplicate matches the earlier
            // entry wins.
            val cat = DataHolder.seriesCategories.find { CategoryNameUtils.categoryContainsKeyword(it.categoryName, "Novela") }
            val intent = Intent(this, SeriesCategoryActivity::class.java)
            intent.putExtra("CATEGORY_ID", cat?.categoryId ?: "0")
            intent.putExtra("CATEGORY_NAME", cat?.categoryName ?: "Novelas")
            startActivity(intent)
        }
        findViewById<android.view.View>(R.id.btn_series_air).setOnClickListener {
            val cat = DataHolder.seriesCategories.find { CategoryNameUtils.categoryContainsKeyword(it.categoryName, "Netflix") }
            val intent = Intent(this, SeriesCategoryActivity::class.java)
            intent.putExtra("CATEGORY_ID", cat?.categoryId ?: "0")
            intent.putExtra("CATEGORY_NAME", cat?.categoryName ?: "Netflix")
            startActivity(intent)
        }
        findViewById<android.view.View>(R.id.btn_series_top).setOnClickListener {
            // Either "Dorama" or "Coreano" is enough for a match. "Doramas" is only the label
            // shown when neither keyword is found.
            val cat = DataHolder.seriesCategories.find { CategoryNameUtils.categoryContainsAnyKeyword(it.categoryName, listOf("Dorama", "Coreano")) }
            val intent = Intent(this, SeriesCategoryActivity::class.java)
            intent.putExtra("CATEGORY_ID", cat?.categoryId ?: "0")
            intent.putExtra("CATEGORY_NAME", cat?.categoryName ?: "Doramas")
            startActivity(intent)
        }

        ivAnime1 = findViewById(R.id.iv_anime1)
        tvAnime1Title = findViewById(R.id.tv_anime1_title)
        ivAnime2 = findViewById(R.id.iv_anime2)
        tvAnime2Title = findViewById(R.id.tv_anime2_title)
        ivAnime3 = findViewById(R.id.iv_anime3)
        tvAnime3Title = findViewById(R.id.tv_anime3_title)
        ivAnime4 = findViewById(R.id.iv_anime4)
        tvAnime4Title = findViewById(R.id.tv_anime4_title)
        ivAnime5 = findViewById(R.id.iv_anime5)
        tvAnime5Title = findViewById(R.id.tv_anime5_title)

        
        // Configurar marquee em todos os cards de destaque para remotos com foco
        bindMarqueeToFocus(R.id.card1, R.id.tv_title1)
        bindMarqueeToFocus(R.id.card2, R.id.tv_title2)
        bindMarqueeToFocus(R.id.card3, R.id.tv_title3)
        bindMarqueeToFocus(R.id.card_banner, R.id.tv_banner_title)
        bindMarqueeToFocus(R.id.card_cinema1, R.id.tv_cinema1_title)
        bindMarqueeToFocus(R.id.card_cinema2, R.id.tv_cinema2_title)
        bindMarqueeToFocus(R.id.card_series_banner, R.id.tv_series_banner_title)
        bindMarqueeToFocus(R.id.card_series_novelas, R.id.tv_series_novelas_title)
        bindMarqueeToFocus(R.id.card_series_globoplay, R.id.tv_series_globoplay_title)
        bindMarqueeToFocus(R.id.card_anime1, R.id.tv_anime1_title)
        bindMarqueeToFocus(R.id.card_anime2, R.id.tv_anime2_title)
        bindMarqueeToFocus(R.id.card_anime3, R.id.tv_anime3_title)
        bindMarqueeToFocus(R.id.card_anime4, R.id.tv_anime4_title)
        bindMarqueeToFocus(R.id.card_anime5, R.id.tv_anime5_title)

        // Novelas section marquees
        bindMarqueeToFocus(R.id.card_novelas_banner, R.id.tv_novelas_banner_title)
        bindMarqueeToFocus(R.id.card_novelas_poster1, R.id.tv_novelas_poster1_title)
        bindMarqueeToFocus(R.id.card_novelas_poster2, R.id.tv_novelas_poster2_title)

        // Kids section marquees
        bindMarqueeToFocus(R.id.card_kids_main, R.id.tv_kids_main_title)
        bindMarqueeToFocus(R.id.card_kids_small2, R.id.tv_kids_small2_title)
        bindMarqueeToFocus(R.id.card_kids_small3, R.id.tv_kids_small3_title)
        bindMarqueeToFocus(R.id.card_kids_small4, R.id.tv_kids_small4_title)
        bindMarqueeToFocus(R.id.card_kids_small5, R.id.tv_kids_small5_title)
        bindMarqueeToFocus(R.id.card_kids_rect1, R.id.tv_kids_rect1_title)
        bindMarqueeToFocus(R.id.card_kids_rect2, R.id.tv_kids_rect2_title)

        
        rvChannels.layoutManager = LinearLayoutManager(this)
        rvCategories.layoutManager = LinearLayoutManager(this)
        
        // Otimizar RecyclerViews
        rvChannels.itemAnimator = null
        rvCategories.itemAnimator = null
        // setHasFixedSize(true) tells RecyclerView that adapter changes do not resize the view
        // itself. A layout that sizes these lists by their content would then stop resizing.
        rvChannels.setHasFixedSize(true)
        rvCategories.setHasFixedSize(true)
        
        // View cache and recycled pool sizes
        rvChannels.setItemViewCacheSize(20)
        rvCategories.setItemViewCacheSize(16)
        // Both pools size only view type 0. An adapter that uses other view types falls back to
        // the default pool limit for those types.
        rvChannels.recycledViewPool.setMaxRecycledViews(0, 30)
        rvCategories.recycledViewPool.setMaxRecycledViews(0, 24)
        
        // The spinner starts hidden and is left to playback code to show, so a fresh screen never
        // shows a stale loading state.
        playerLoading.visibility = android.view.View.GONE
        
        setupChannelSearchBox()
        



        findViewById<android.view.View>(R.id.btn_select_category).setOnClickListener {
            // Toggles the picker: it opens when the category list is not VISIBLE, and both
            // INVISIBLE and GONE count as closed.
            setCategoryPickerOpen(rvCategories.visibility != android.view.View.VISIBLE)
        }
        
        // Tapping the preview opens the last played channel
        findViewById<android.view.View>(R.id.player_container).setOnClickListener {
            // Nothing happens until a channel has played once, because lastPlayedChannel starts as
            // null.
            lastPlayedChannel?.let {
                openTvPlayer(it)
            }
        }
        // The container is made focusable and clickable explicitly so a remote's D-pad can land on
        // the preview and trigger the click above.
        findViewById<android.view.View>(R.id.player_container).isFocusable = true
        findViewById<android.view.View>(R.id.player_container).isClickable = true
        
        // Player Controls
        btnFavoritePlayer.setOnClickListener {
            lastPlayedChannel?.let {
                // Favorites are keyed by streamId. After toggling, the button icon is refreshed,
                // and the visible list is rebuilt only when the favorites category "-1" is
                // showing, so an unfavorited channel disappears from it.
                FavoriteManager.toggleFavorite(this, it.streamId)
                updateFavoriteButton()
                if (currentCategoryId == "-1") updateChannelList("-1")
            }
        }
        
        btnQuality.setOnClickListener {
            showQualitySelector()
        }
        
        btnGuidePlayer.setOnClickListener {
            // The guide needs a current channel and the stored dns, user and pass. Picking a
            // channel in the dialog opens the full player rather than the preview.
            lastPlayedChannel?.let { channel ->
                EpgGuideDialog.show(this, channel, dns, user, pass) { selectedChannel ->
                    openTvPlayer(selectedChannel)
                }
            }
        }
    }

}
