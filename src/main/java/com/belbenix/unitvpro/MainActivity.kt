package com.belbenix.unitvpro

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView

class MainActivity : AppCompatActivity() {

    private lateinit var rvCategories: RecyclerView
    private lateinit var rvChannels: RecyclerView
    private lateinit var playerView: PlayerView

    private var playerLoading: View? = null
    private var playerLoadingShowRunnable: Runnable? = null
    private var tvLoadingSpeed: TextView? = null
    private var epgProgressBarMain: View? = null
    private var tvAccountExpiryTop: TextView? = null
    private var mainGrid: LinearLayout? = null

    private var ivBanner: ImageView? = null
    private var tvBannerTitle: TextView? = null
    private var bannerDots: LinearLayout? = null
    
    private var bannerIndex = 0
    private var ivAnime1: ImageView? = null
    private var ivAnime2: ImageView? = null
    private var ivAnime3: ImageView? = null
    private var ivAnime4: ImageView? = null
    private var ivAnime5: ImageView? = null
    private var tvAnime1Title: TextView? = null
    private var tvAnime2Title: TextView? = null
    private var tvAnime3Title: TextView? = null
    private var tvAnime4Title: TextView? = null
    private var tvAnime5Title: TextView? = null

    private var ivSeriesBanner: ImageView? = null
    private var tvSeriesBannerTitle: TextView? = null
    private var ivSeriesNovelas: ImageView? = null
    private var tvSeriesNovelasTitle: TextView? = null
    private var ivSeriesGloboplay: ImageView? = null
    private var tvSeriesGloboplayTitle: TextView? = null

    private var ivNovelasBanner: ImageView? = null
    private var tvNovelasBannerTitle: TextView? = null
    private var ivNovelasPoster1: ImageView? = null
    private var tvNovelasPoster1Title: TextView? = null
    private var ivNovelasPoster2: ImageView? = null
    private var tvNovelasPoster2Title: TextView? = null

    private var ivKidsMain: ImageView? = null
    private var tvKidsMainTitle: TextView? = null
    private var ivKidsSmall2: ImageView? = null
    private var tvKidsSmall2Title: TextView? = null
    private var ivKidsSmall3: ImageView? = null
    private var tvKidsSmall3Title: TextView? = null
    private var ivKidsSmall4: ImageView? = null
    private var tvKidsSmall4Title: TextView? = null
    private var ivKidsSmall5: ImageView? = null
    private var tvKidsSmall5Title: TextView? = null
    private var ivKidsRect1: ImageView? = null
    private var tvKidsRect1Title: TextView? = null
    private var ivKidsRect2: ImageView? = null
    private var tvKidsRect2Title: TextView? = null
    private lateinit var btnFavoritePlayer: ImageView
    private lateinit var btnGuidePlayer: TextView

    private var ivCinema1: ImageView? = null
    private var tvCinema1Title: TextView? = null
    private var ivCinema2: ImageView? = null
    private var tvCinema2Title: TextView? = null

    var tvSelectedCategory: TextView? = null
    private var tvChannelNameEPG: TextView? = null
    private var tvCurrentProgramPlayer: TextView? = null
    
    private var etChannelSearch: EditText? = null
    private var tvLayout: ConstraintLayout? = null
    private var moviesGrid: android.view.View? = null
    private var seriesGrid: android.view.View? = null
    private var novelasGrid: android.view.View? = null
    private var animeGrid: android.view.View? = null
    private var kidsGrid: android.view.View? = null

    private var channelAdapter: ChannelAdapter? = null

    private var channelSearchMode = false



    private var dns = ""
    private var user = ""
    private var pass = ""

    private val repository = UnitVApp.getInstance().repository

    private var categories: List<Category> = ArrayList()
    private var allChannels: List<LiveStream> = ArrayList()
    private var currentCategoryId: String? = "0"
    private var lastChannelSearchQuery: String? = ""

    private val channelsByCategory: HashMap<String, List<LiveStream>> = HashMap(32)

    private val handler = Handler(Looper.getMainLooper())

    var activeTabId: Int = R.id.tab_live

    private var tabLoadingOverlay: View? = null
    private var tabLoadingShowRunnable: Runnable? = null

    private var categoryContainer: LinearLayout? = null

    private var lastTime = 0L
    private var lastTotalRxBytes = 0L

    private var notificationBadge: android.view.View? = null
    private lateinit var btnQuality: android.widget.TextView

    var tvTabLoadingMessage: TextView? = null
    private var lastPlayedChannel: LiveStream? = null

    private var pendingOpenChannelId = -1
    private var pendingOpenCategoryId: String? = null
    
    // Auto-Quality State
    private var currentQualityVariants: List<LiveStream> = emptyList()
    private var currentQualityIndex = 0
    private var catalogRefreshInProgress = false
    
    // Panel Status
    private var panelConfigRequestInFlight = false
    private var panelRefreshRunnable: Runnable? = null
    private var groupingEnabledOnPause = false

    private var currentCategoryFocusIndex = 1
    private var deferredStartupScheduled = false
    private var footballCacheStarted = false
    private var liveCategoriesRequestInFlight = false
    private var liveStreamsRequestInFlight = false
    private var novidadesRequestInFlight = false
    private var panelFastSyncStarted = false

    private var showcaseSlots: List<ShowcaseSlot> = emptyList()
    private var showcaseRotationIndex = 0

    // Rotates the showcase slots every 6.5 seconds
    private val showcaseRotationRunnable = object : Runnable {
        override fun run() {
            rotateShowcaseSlots()
            // Re-posts itself, so it keeps running until the handler's callbacks are cleared in
            // onDestroy; posting it a second time without removing the first would double the
            // rotation speed.
            handler.postDelayed(this, 6500)
        }
    }

    private var bannerMovies: List<VodStream> = emptyList()

    // Advances the banner to the next movie every 5 seconds
    private val bannerRotationRunnable = object : Runnable {
        override fun run() {
            if (bannerMovies.isNotEmpty()) {
                // Wraps to the first movie after the last one, e.g. with 4 movies the index goes 3
                // to 0.
                bannerIndex = (bannerIndex + 1) % bannerMovies.size
                updateBannerView(bannerMovies[bannerIndex], bannerIndex)
            }
            // Re-posts even while the list is empty, so rotation resumes as soon as banner movies
            // are assigned.
            handler.postDelayed(this, 5000)
        }
    }

    private val vpnStatusObserver: (DnsVpnController.Status) -> Unit = { status ->
        updateVpnButtonTint(status)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveUiHelper.apply(this)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)

        // Stops setup right after the layout is set; none of the views, listeners or credentials
        // below are initialised when the check fails.
        if (!RuntimeLicenseGuard.check(this)) return

        BrandingAssetCache.restoreToMemory(applicationContext)

        // -1 means no channel was requested through the launching intent.
        pendingOpenChannelId = intent.getIntExtra(EXTRA_OPEN_CHANNEL_ID, -1)
        pendingOpenCategoryId = intent.getStringExtra(EXTRA_OPEN_CATEGORY_ID)
        initUI()
        applyBranding()
        showStartupOverlay()
        bindAccountExpiryBadge()

        val prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        dns = prefs.getString("DNS", "") ?: ""
        user = prefs.getString("USER", "") ?: ""
        pass = prefs.getString("PASS", "") ?: ""

        // All three stored credentials must be non-empty; otherwise the login screen is opened and
        // this activity finishes.
        if (dns.isNotEmpty() && user.isNotEmpty() && pass.isNotEmpty()) {
            findViewById<View>(R.id.main_root).alpha = 1f
            activeTabId = MainStartTabManager.getStartTabId(this)
            // Persists the start tab immediately so a later read of KEY_ACTIVE_TAB sees the same
            // tab that is about to be shown.
            getSharedPreferences(PREF_MAIN_UI, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_ACTIVE_TAB, activeTabId)
                .apply()
            showActiveTabById(activeTabId)
            // Keeps the startup overlay up for 700 ms so the first tab can lay out behind it.
            handler.postDelayed({ hideStartupOverlay() }, 700)
            startClockUpdates()
            setupCategoryClickListeners()
            applyTabsVisibility()
            setupTopBarListeners()
            applyMainButtonsVisibility()
            
            // Reuses data already held in DataHolder instead of requesting categories and channels
            // again.
            if (DataHolder.isDataLoaded()) {
                usePreloadedData()
            } else {
                loadCategoriesAndChannels()
            }
            
            // Registered only on the logged-in path; onDestroy removes it on every path.
            DnsVpnController.addObserver(vpnStatusObserver)
            scheduleDeferredStartupTasks()
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the pending panel refresh while paused; the fast sync flag is cleared so onResume
        // can start it again.
        panelRefreshRunnable?.let { handler.removeCallbacks(it) }
        panelFastSyncStarted = false
    }

    override fun onResume() {
        super.onResume()
        if (!RuntimeLicenseGuard.check(this)) return
        if (activeTabId == R.id.tab_live) {
            SharedPlayerManager.attachToView(this, playerView)
            SharedPlayerManager.resume()
            updateFavoriteButton()
            val groupingNow = ChannelGroupingManager.isGroupingEnabled(this)
            // Rebuilds the channel list only when the grouping setting changed since the pause and
            // channels are already loaded.
            if (groupingNow != groupingEnabledOnPause && allChannels.isNotEmpty()) {
                updateChannelList(currentCategoryId)
            }
        } else {
            // Other tabs are re-shown on resume, since only the live tab keeps the shared player
            // attached here.
            showActiveTabById(activeTabId)
        }
        checkNotifications()
        // Delayed start is checked against isFinishing and isDestroyed because the activity may
        // close within the 1.5 s.
        handler.postDelayed({ if (!isFinishing && !isDestroyed) startPanelFastSync() }, 1500)

        val data = DataHolder.getMaintenance()
        // An active maintenance state replaces this screen; the clear-task flags leave nothing to
        // go back to.
        if (data != null && data.isActive()) {
            val intent = Intent(this, MaintenanceActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears every pending runnable, including the self-reposting banner and showcase
        // rotations.
        handler.removeCallbacksAndMessages(null)
        DnsVpnController.removeObserver(vpnStatusObserver)
        // The shared player is released only when the activity is really finishing, not on a
        // configuration change.
        if (isFinishing) {
            SharedPlayerManager.release()
        }
    }

    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        if (activeTabId == R.id.tab_live) {
            // Left and right inside the channel list both move focus to the player's action
            // buttons instead of the list's own handling.
            val channelListFocused = rvChannels.visibility == View.VISIBLE && isFocusInside(rvChannels)
            if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT && channelListFocused) {
                focusLivePlayerActionButton()
                return true
            }
            if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT && channelListFocused) {
                focusLivePlayerActionButton()
                return true
            }
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                // On the live tab, Back from the channel list reopens the category picker; from
                // anywhere else it asks to exit.
                if (channelListFocused) {
                    setCategoryPickerOpen(true)
                    return true
                }
                showExitConfirmDialog()
                return true
            }
        } else if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            showExitConfirmDialog()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Walks up the parent chain from the focused view; returns false when nothing has focus.
     */
    private fun isFocusInside(container: View): Boolean {
        var current: View? = currentFocus ?: return false
        while (current != null) {
            if (current === container) return true
            current = current.parent as? View
        }
        return false
    }

    private fun focusLivePlayerActionButton() {
        // Picks the first visible and enabled button in the order guide, quality, favorite; the
        // isInitialized checks avoid an exception if a key arrives before the views are bound.
        val target: View? = when {
            ::btnGuidePlayer.isInitialized &&
                btnGuidePlayer.visibility == View.VISIBLE && btnGuidePlayer.isEnabled -> btnGuidePlayer
            ::btnQuality.isInitialized &&
                btnQuality.visibility == View.VISIBLE && btnQuality.isEnabled -> btnQuality
            ::btnFavoritePlayer.isInitialized &&
                btnFavoritePlayer.visibility == View.VISIBLE && btnFavoritePlayer.isEnabled -> btnFavoritePlayer
            else -> null
        }
        if (target != null) {
            target.requestFocus()
        } else {
            // With no usable player button, focus falls back to the category picker.
            setCategoryPickerOpen(true)
        }
    }

    /**
     * Maps any unknown tab id, such as a stale stored value, to the live tab.
     */
    private fun normalizedMainTab(tabId: Int): Int {
        return when (tabId) {
            R.id.tab_live,
            R.id.tab_movies,
            R.id.tab_series,
            R.id.tab_novelas,
            R.id.tab_anime,
            R.id.tab_highlights,
            R.id.tab_kids_container -> tabId
            else -> R.id.tab_live
        }
    }

    private fun rememberActiveTab(tabId: Int) {
        // Stores the normalised id, so an unknown id is remembered as the live tab.
        activeTabId = normalizedMainTab(tabId)
        getSharedPreferences(PREF_MAIN_UI, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_ACTIVE_TAB, activeTabId)
            .apply()
    }

    private fun showActiveTabById(tabId: Int) {
        val safeTabId = normalizedMainTab(tabId)
        val tab = findViewById<View>(safeTabId)
        when (safeTabId) {
            R.id.tab_movies -> showMoviesLayout()
            R.id.tab_series -> showSeriesLayout()
            R.id.tab_novelas -> showNovelasLayout()
            R.id.tab_anime -> showAnimeLayout()
            R.id.tab_highlights -> {
                showGridLayout()
                // The highlights tab reuses the grid layout and loads its own content each time it
                // is shown.
                loadNovidades()
            }
            R.id.tab_kids_container -> showKidsLayout()
            else -> showTvLayout()
        }
        // Falls back to the live tab view if no view exists for the id.
        selectTab(tab ?: findViewById(R.id.tab_live))
    }

    private fun bindMarqueeToFocus(cardId: Int, titleId: Int) {
        val card = findViewById<View>(cardId) ?: return
        val title = findViewById<TextView>(titleId) ?: return
        title.setSingleLine(true)
        title.ellipsize = android.text.TextUtils.TruncateAt.MARQUEE
        // -1 repeats the marquee indefinitely.
        title.marqueeRepeatLimit = -1
        title.setHorizontallyScrolling(true)
        // The marquee only scrolls while the title is selected, so selection follows the card's
        // focus.
        title.isSelected = card.hasFocus()
        card.setOnFocusChangeListener { _, hasFocus ->
            title.isSelected = hasFocus
        }
    }


    companion object {
        const val EXTRA_OPEN_CHANNEL_ID = "extra_open_channel_id"
        const val EXTRA_OPEN_CATEGORY_ID = "extra_open_category_id"
        private const val PREF_MAIN_UI = "MAIN_UI_PREFS"
        private const val KEY_ACTIVE_TAB = "active_tab_id"
        /**
         * Delay before the tab loading overlay appears, so quick loads never show it.
         */
        private const val TAB_LOADING_DELAY_MS = 320L
    }

    private class ShowcaseSlot(
        val container: View?,
        val poster: ImageView?,
        val title: TextView?
    )
}
