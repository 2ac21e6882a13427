package com.belbenix.unitvpro

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.TrafficStats
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.ViewTarget
import com.google.gson.Gson
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The opt-in is needed because this class calls media3 PlayerView members that are marked
 * UnstableApi, such as setKeepContentOnPlayerReset in initUI.
 */
@OptIn(UnstableApi::class)
@Suppress("SpellCheckingInspection")
class MainActivity : AppCompatActivity() {

    private lateinit var rvCategories: RecyclerView
    private lateinit var rvChannels: RecyclerView
    private lateinit var playerView: PlayerView
    /**
     * Holds the delayed "show buffering indicator" task while one is scheduled. A non-null value
     * tells showPlayerLoadingDelayed not to queue a second one. The task clears this field itself
     * when it runs, and hidePlayerLoadingNow clears it when it cancels the task.
     */
    private var playerLoadingShowRunnable: Runnable? = null
    
    /**
     * Position in bannerMovies of the movie the banner currently shows. It wraps modulo the list
     * size and is reset to 0 whenever applyMovieCards or fetchMoviesDesignContent installs a new
     * banner list.
     */
    private var bannerIndex = 0
    private lateinit var btnFavoritePlayer: ImageView
    private lateinit var btnGuidePlayer: TextView

    private var channelAdapter: ChannelAdapter? = null

    /**
     * True while the search box is open. While it is set, text changes re-run the filter and a
     * tapped channel goes through openChannelFromSearch instead of the normal play/open logic.
     */
    private var channelSearchMode = false


    /**
     * Credentials start empty and are filled from XTREAM_PREFS in onCreate. They are then handed
     * to the repository, EPG lookups, the channel adapter and the guide dialog, so anything that
     * runs before that point sees empty strings.
     */
    private var dns = ""
    private var user = ""
    private var pass = ""

    private val repository = UnitVApp.instance.repository
    /**
     * Besides provider category ids, this holds three local ids that match the fixed entries at
     * the top of categories: "-2" for search, "-1" for favourites and "0" for all channels.
     */
    private var currentCategoryId: String = "0"
    private var lastChannelSearchQuery: String? = ""

    /**
     * Per-category channel lists, keyed by category id and filled by buildChannelCacheAsync on a
     * background thread. A missing key is not an error: updateChannelList filters allChannels
     * itself on a miss. A full catalogue refresh clears the map so stale lists are not reused.
     */
    private val channelsByCategory: HashMap<String, List<LiveStream>> = HashMap(32)

    /**
     * Every delayed task in this activity is posted here, so the tasks run on the main thread and
     * touch views directly. onDestroy removes them all in one call.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Normalized id of the visible main tab, persisted under KEY_ACTIVE_TAB. Live-only behaviour
     * in onResume, onKeyDown and the data loaders checks it against R.id.tab_live.
     */
    var activeTabId: Int = R.id.tab_live
    /**
     * Pending delayed show of the tab loading overlay. It is cancelled by
     * cancelTabLoadingSchedule, so work that finishes within TAB_LOADING_DELAY_MS never shows the
     * overlay.
     */
    private var tabLoadingShowRunnable: Runnable? = null

    /**
     * Baseline for the speed meter: the last time and byte count sampled, updated on each
     * three-second tick.
     */
    private var lastTime = 0L
    private var lastTotalRxBytes = 0L
    private lateinit var btnQuality: TextView
    /**
     * Channel currently in the preview. The favourite and guide buttons, the preview tap and
     * showTvLayout read it; updateChannelList clears it when the favourites list becomes empty.
     */
    private var lastPlayedChannel: LiveStream? = null

    /**
     * Channel and category ids requested through the launching intent; -1 and null mean nothing is
     * pending. They are cleared only once openPendingFootballChannelIfNeeded actually finds and
     * opens the channel, so a request that arrives before channels load is retried by the next
     * load.
     */
    private var pendingOpenChannelId = -1
    private var pendingOpenCategoryId: String? = null
    
    // Auto-Quality State
    private var currentQualityVariants: List<LiveStream> = emptyList()
    /**
     * Index of the playing stream within currentQualityVariants. It is used as the preselected row
     * in the quality dialog and to label the quality button.
     */
    private var currentQualityIndex = 0
    /**
     * Guards triggerFullCatalogRefresh against a second refresh while one is still running; it is
     * reset in the refresh's finally block.
     */
    private var catalogRefreshInProgress = false
    
    // Panel Status
    private var panelConfigRequestInFlight = false
    /**
     * Self-reposting five-second panel poll. onPause removes it, and startPanelFastSync replaces
     * any earlier instance before posting a new one.
     */
    private var panelRefreshRunnable: Runnable? = null
    /**
     * Grouping setting captured in onPause. onResume compares it with the current value and
     * rebuilds the channel list only when the two differ.
     */
    private var groupingEnabledOnPause = false

    /**
     * Row of the category list that should get focus when the picker opens. It starts at 1, which
     * in the list built with the three fixed entries is the favourites row, and is updated on
     * category selection and focus changes.
     */
    private var currentCategoryFocusIndex = 1
    /**
     * One-shot flags. deferredStartupScheduled and footballCacheStarted are never reset in this
     * class, so their work runs once per activity instance. The three request flags block
     * duplicate requests while one is outstanding.
     */
    private var deferredStartupScheduled = false
    private var footballCacheStarted = false
    private var liveCategoriesRequestInFlight = false
    private var liveStreamsRequestInFlight = false
    private var novidadesRequestInFlight = false
    /**
     * Reset in onPause so the delayed startPanelFastSync posted by onResume can start polling
     * again.
     */
    private var panelFastSyncStarted = false

    /**
     * Slots currently rotating and a shared counter. The counter is combined with each slot's
     * offset to pick that slot's card.
     */
    private var showcaseSlots: List<ShowcaseSlot> = emptyList()
    private var showcaseRotationIndex = 0

    // Rotates the showcase slots every 6.5 seconds
    private val showcaseRotationRunnable = object : Runnable {
        override fun run() {
            rotateShowcaseSlots()
            // Reposts itself even when no slots remain; rotation stops only when
            // stopShowcaseRotation removes it from the handler.
            handler.postDelayed(this, 6500)
        }
    }

    private var bannerMovies: List<VodStream> = emptyList()

    // Advances the banner to the next movie every 5 seconds
    private val bannerRotationRunnable = object : Runnable {
        override fun run() {
            if (bannerMovies.isNotEmpty()) {
                // With four banner movies, index 3 advances to (3 + 1) % 4 = 0, so the banner
                // loops back to the first movie.
                bannerIndex = (bannerIndex + 1) % bannerMovies.size
                updateBannerView(bannerMovies[bannerIndex], bannerIndex)
            }
            handler.postDelayed(this, 5000)
        }
    }

    /**
     * Kept in a field so the same lambda instance registered in onCreate can be passed to
     * removeObserver in onDestroy.
     */
    private val vpnStatusObserver: (DnsVpnController.Status) -> Unit = { status ->
        updateVpnButtonTint(status)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveUiHelper.apply(this)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)

        // When the check fails, onCreate stops here, so initUI, branding and the data load never
        // run for this instance.
        if (!RuntimeLicenseGuard.check(this)) return

        BrandingAssetCache.restoreToMemory(applicationContext)

        // Pending extras are read before any data is loaded so that usePreloadedData or the
        // stream-loading callback can open the requested channel instead of the default one.
        pendingOpenChannelId = intent.getIntExtra(EXTRA_OPEN_CHANNEL_ID, -1)
        pendingOpenCategoryId = intent.getStringExtra(EXTRA_OPEN_CATEGORY_ID)
        initUI()
        applyBranding()
        // The overlay goes up before credentials are checked. Only the logged-in branch below
        // schedules hideStartupOverlay; the other branch finishes the activity.
        showStartupOverlay()
        bindAccountExpiryBadge()

        val prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        dns = prefs.getString("DNS", "") ?: ""
        user = prefs.getString("USER", "") ?: ""
        pass = prefs.getString("PASS", "") ?: ""

        // All three credentials must be present; if any is empty the user is sent to LoginActivity
        // and this activity finishes.
        if (dns.isNotEmpty() && user.isNotEmpty() && pass.isNotEmpty()) {
            findViewById<View>(R.id.main_root).alpha = 1f
            // The start tab chosen by MainStartTabManager is written back as the remembered tab
            // before it is shown, so rememberActiveTab and onResume see the same id.
            activeTabId = MainStartTabManager.getStartTabId(this)
            getSharedPreferences(PREF_MAIN_UI, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_ACTIVE_TAB, activeTabId)
                .apply()
            // The tab layout is shown before channel data exists; usePreloadedData or the
            // repository callbacks fill the lists afterwards.
            showActiveTabById(activeTabId)
            handler.postDelayed({ hideStartupOverlay() }, 700)
            startClockUpdates()
            setupCategoryClickListeners()
            applyTabsVisibility()
            setupTopBarListeners()
            applyMainButtonsVisibility()
            
            // With DataHolder already loaded, the lists are built synchronously from memory;
            // otherwise loadCategoriesAndChannels requests them from the repository.
            if (DataHolder.isDataLoaded) {
                usePreloadedData()
            } else {
                loadCategoriesAndChannels()
            }
            
            DnsVpnController.addObserver(vpnStatusObserver)
            // Notices, the speed meter, the panel config, the VPN auto-reconnect and panel polling
            // are staggered after startup rather than run inside onCreate.
            scheduleDeferredStartupTasks()
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops panel polling while the activity is not in the foreground. Clearing
        // panelFastSyncStarted lets the delayed call posted in onResume start it again.
        panelRefreshRunnable?.let { handler.removeCallbacks(it) }
        panelFastSyncStarted = false
        // Recorded so onResume can tell whether grouping was switched while the app was away.
        groupingEnabledOnPause = ChannelGroupingManager.isGroupingEnabled(this)
    }

    override fun onResume() {
        super.onResume()
        if (!RuntimeLicenseGuard.check(this)) return
        // On the live tab the shared player is re-attached to this activity's PlayerView and
        // resumed. The favourite star is refreshed because favourites may have changed on another
        // screen.
        if (activeTabId == R.id.tab_live) {
            SharedPlayerManager.attachToView(this, playerView)
            SharedPlayerManager.resume()
            updateFavoriteButton()
            val groupingNow = ChannelGroupingManager.isGroupingEnabled(this)
            // The channel list is rebuilt only when the grouping setting changed while paused and
            // channels are already loaded. For example, grouping off at pause and on now regroups
            // the current category.
            if (groupingNow != groupingEnabledOnPause && allChannels.isNotEmpty()) {
                updateChannelList(currentCategoryId)
            }
        } else {
            // Other tabs are re-shown through the same path as startup; each show*Layout pauses
            // the player.
            showActiveTabById(activeTabId)
        }
        checkNotifications()
        // Polling restarts 1.5 s after resume. The panelFastSyncStarted flag keeps repeated
        // resumes from creating parallel polls.
        handler.postDelayed({ if (!isFinishing && !isDestroyed) startPanelFastSync() }, 1500)

        val data = DataHolder.maintenance
        // An active maintenance flag replaces the whole task with MaintenanceActivity, so back
        // cannot return to this screen.
        if (data != null && data.isActive) {
            val intent = Intent(this, MaintenanceActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes every pending Runnable and message on the shared handler: clock, banner and
        // showcase rotation, speed meter, panel poll and delayed overlays.
        handler.removeCallbacksAndMessages(null)
        DnsVpnController.removeObserver(vpnStatusObserver)
        // The shared player is released only when the activity is really finishing, not when it is
        // destroyed for a configuration change.
        if (isFinishing) {
            SharedPlayerManager.release()
        }
    }

    /**
     * Remote keys on the live tab: left or right while focus is in the channel list jumps to the
     * player's action buttons, and back from the channel list reopens the category picker instead
     * of exiting. Back anywhere else asks for exit confirmation, and all other keys go to the
     * default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (activeTabId == R.id.tab_live) {
            val channelListFocused = rvChannels.visibility == View.VISIBLE && isFocusInside(rvChannels)
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && channelListFocused) {
                focusLivePlayerActionButton()
                return true
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && channelListFocused) {
                focusLivePlayerActionButton()
                return true
            }
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (channelListFocused) {
                    setCategoryPickerOpen(true)
                    return true
                }
                showExitConfirmDialog()
                return true
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitConfirmDialog()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Walks up the parent chain from the focused view and returns true when it reaches container.
     * With no focused view the result is false.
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
        // Picks the first visible, enabled button in the order guide, quality, favourite. The
        // isInitialized checks keep this from throwing if initUI never ran.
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
            // When no action button can take focus, the category picker opens so focus still
            // leaves the channel list.
            setCategoryPickerOpen(true)
        }
    }

    /**
     * Maps any id outside the seven main tabs to tab_live. tab_futebol is not in the list, so it
     * is never stored as the active tab.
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

    /**
     * Updates activeTabId and persists it immediately with apply(), so the tab is restored on the
     * next start even if the process is killed.
     */
    private fun rememberActiveTab(tabId: Int) {
        activeTabId = normalizedMainTab(tabId)
        getSharedPreferences(PREF_MAIN_UI, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_ACTIVE_TAB, activeTabId)
            .apply()
    }

    /**
     * Shows the layout for a stored tab id. Unknown ids fall back to live through
     * normalizedMainTab, and selectTab falls back to the live tab view when the id is not in the
     * layout.
     */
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
                loadNovidades()
            }
            R.id.tab_kids_container -> showKidsLayout()
            else -> showTvLayout()
        }
        selectTab(tab ?: findViewById(R.id.tab_live))
    }

    /**
     * A marquee TextView scrolls only while it is selected, so the title's selected state is tied
     * to its card's focus. With a repeat limit of -1 the text keeps scrolling for as long as the
     * card is focused. Missing views make this a silent no-op.
     */
    private fun bindMarqueeToFocus(cardId: Int, titleId: Int) {
        val card = findViewById<View>(cardId) ?: return
        val title = findViewById<TextView>(titleId) ?: return
        title.setSingleLine(true)
        title.ellipsize = TextUtils.TruncateAt.MARQUEE
        title.marqueeRepeatLimit = -1
        title.setHorizontallyScrolling(true)
        title.isSelected = card.hasFocus()
        card.setOnFocusChangeListener { _, hasFocus ->
            title.isSelected = hasFocus
        }
    }

    private fun showExitConfirmDialog() {
        // Ids are generated at runtime so the two buttons, which are built in code, can name each
        // other as nextFocus targets.
        val idCancel = View.generateViewId()
        val idExit   = View.generateViewId()
        val dialogView = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 34, 40, 30)
            background = getDrawable(R.drawable.bg_epg_dialog)
            isFocusable = false
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        val title = TextView(this).apply {
            text = "Deseja sair do app?"
            setTextColor(Color.WHITE)
            textSize = 18f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            gravity = Gravity.CENTER
            isFocusable = false
        }
        val subtitle = TextView(this).apply {
            text = "Confirme para fechar o UNITV PREMIUM."
            setTextColor(Color.parseColor("#BDBDBD"))
            textSize = 13f
            gravity = Gravity.CENTER
            setPadding(0, 14, 0, 24)
            isFocusable = false
        }
        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            isFocusable = false
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        // Focus wraps between the two buttons so D-pad navigation never leaves the dialog.
        val btnCancel = Button(this).apply {
            id = idCancel
            text = "Cancelar"
            setTextColor(Color.WHITE)
            background = getDrawable(R.drawable.bg_live_action_button)
            isAllCaps = false
            stateListAnimator = null
            isFocusable = true
            isFocusableInTouchMode = true
            nextFocusRightId = idExit
            nextFocusDownId = idExit
            nextFocusLeftId = idExit
        }
        val btnExit = Button(this).apply {
            id = idExit
            text = "Sair"
            setTextColor(Color.WHITE)
            background = getDrawable(R.drawable.bg_live_action_button)
            isAllCaps = false
            stateListAnimator = null
            isFocusable = true
            isFocusableInTouchMode = true
            nextFocusLeftId = idCancel
            nextFocusDownId = idCancel
            nextFocusRightId = idCancel
        }
        // Both buttons get weight 1 with zero width, so they split the row equally; Cancel also
        // gets a 10 px end margin as the gap.
        val lp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        lp.marginEnd = 10
        buttons.addView(btnCancel, lp)
        buttons.addView(btnExit, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        dialogView.addView(title)
        dialogView.addView(subtitle)
        dialogView.addView(buttons)
        // Worked example: a 1920 px wide screen at density 2 gives 0.46 × 1920 = 883 px against a
        // 640 px minimum, so 883 px is used. A 1280 px screen at the same density gives 588 px,
        // which is raised to 640 px.
        val dialogRoot = android.widget.FrameLayout(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            isFocusable = false
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            // Card width: 46% of the screen, but never narrower than 320dp.
            addView(
                dialogView,
                android.widget.FrameLayout.LayoutParams(
                    (resources.displayMetrics.widthPixels * 0.46f).toInt()
                        .coerceAtLeast((320 * resources.displayMetrics.density).toInt()),
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            )
        }
        // A full-screen translucent dialog whose transparent root fills the window lets the card
        // be centred by gravity.
        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        dialog.setContentView(dialogRoot)
        dialog.setCanceledOnTouchOutside(true)
        btnCancel.setOnClickListener { dialog.dismiss() }
        btnExit.setOnClickListener { dialog.dismiss(); finishAffinity() }
        dialog.show()
        // Clearing FLAG_DIM_BEHIND and setting dimAmount to 0 leave the screen behind the dialog
        // undimmed.
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.CENTER)
            clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            val params = attributes
            params.gravity = Gravity.CENTER
            params.dimAmount = 0f
            attributes = params
        }
        // Immersive mode is applied to the dialog window and re-applied to the activity, since
        // showing a dialog can bring the system bars back.
        ImmersiveUiHelper.applyDialog(dialog)
        ImmersiveUiHelper.reapply(this)
        // Focus is posted so it is requested after the dialog has laid out; Cancel is the default
        // button, so a stray OK press does not exit.
        btnCancel.post { btnCancel.requestFocus() }
    }

    private lateinit var tvAccountExpiryTop: TextView
    private lateinit var etChannelSearch: EditText
    private lateinit var categoryContainer: LinearLayout
    private lateinit var mainGrid: LinearLayout
    private lateinit var moviesGrid: View
    private lateinit var seriesGrid: View
    private lateinit var novelasGrid: View
    private lateinit var animeGrid: View
    private lateinit var kidsGrid: View
    private lateinit var tvLayout: ConstraintLayout
    private lateinit var tvLoadingSpeed: TextView
    private lateinit var notificationBadge: View
    private lateinit var tabLoadingOverlay: View
    
    // Player Overlays
    private lateinit var tvChannelNameEPG: TextView
    private lateinit var tvCurrentProgramPlayer: TextView
    private lateinit var epgProgressBarMain: View
    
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
    
    
    /** Indicador de carregamento exibido sobre o player durante o buffering. */
    private lateinit var playerLoading: View


    /**
     * Binds every lateinit view, wires the static click handlers and tunes both RecyclerViews. It
     * must run before any method that touches these fields, which is why onCreate calls it before
     * branding and data loading.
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
        // The preview shows no playback controls; taps go to the player_container listener below,
        // which opens the full-screen player.
        playerView.useController = false
        
        // Keep the last frame visible when the player is reset
        try {
            // Keeps the last frame on screen across player resets, so switching channels does not
            // flash black; any exception from the call is swallowed.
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
        findViewById<View>(R.id.btn_genre).setOnClickListener {
            val intent = Intent(this, MovieCategoryActivity::class.java)
            intent.putExtra("CATEGORY_ID", "0")
            intent.putExtra("CATEGORY_NAME", "Categorias")
            startActivity(intent)
        }
        findViewById<View>(R.id.btn_2026).setOnClickListener {
            // The category is looked up at click time, so it reflects DataHolder as it is then.
            // When no name matches, "0" and a fixed title are sent instead.
            val cat = DataHolder.vodCategories.find { CategoryNameUtils.categoryContainsAnyKeyword(it.categoryName, listOf("2026", "Lançamentos")) }
            val intent = Intent(this, MovieCategoryActivity::class.java)
            intent.putExtra("CATEGORY_ID", cat?.categoryId ?: "0")
            intent.putExtra("CATEGORY_NAME", cat?.categoryName ?: "Lançamentos")
            startActivity(intent)
        }
        findViewById<View>(R.id.btn_cinema).setOnClickListener {
            val cat = DataHolder.vodCategories.find { CategoryNameUtils.categoryContainsKeyword(it.categoryName, "Cinema") }
            val intent = Intent(this, MovieCategoryActivity::class.java)
            intent.putExtra("CATEGORY_ID", cat?.categoryId ?: "0")
            intent.putExtra("CATEGORY_NAME", cat?.categoryName ?: "Cinema")
            startActivity(intent)
        }
        // "All" button, opened through the parental lock dialog
        findViewById<View>(R.id.btn_all).setOnClickListener {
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
        findViewById<View>(R.id.card_kids_category).setOnClickListener {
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
        findViewById<View>(R.id.btn_series_genre).setOnClickListener {
            val intent = Intent(this, SeriesCategoryActivity::class.java)
            intent.putExtra("CATEGORY_ID", "0")
            intent.putExtra("CATEGORY_NAME", "Categorias")
            startActivity(intent)
        }
        findViewById<View>(R.id.btn_series_national).setOnClickListener {
            val cat = DataHolder.seriesCategories.find { CategoryNameUtils.categoryContainsKeyword(it.categoryName, "Novela") }
            val intent = Intent(this, SeriesCategoryActivity::class.java)
            intent.putExtra("CATEGORY_ID", cat?.categoryId ?: "0")
            intent.putExtra("CATEGORY_NAME", cat?.categoryName ?: "Novelas")
            startActivity(intent)
        }
        findViewById<View>(R.id.btn_series_air).setOnClickListener {
            val cat = DataHolder.seriesCategories.find { CategoryNameUtils.categoryContainsKeyword(it.categoryName, "Netflix") }
            val intent = Intent(this, SeriesCategoryActivity::class.java)
            intent.putExtra("CATEGORY_ID", cat?.categoryId ?: "0")
            intent.putExtra("CATEGORY_NAME", cat?.categoryName ?: "Netflix")
            startActivity(intent)
        }
        findViewById<View>(R.id.btn_series_top).setOnClickListener {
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

        
        // Both lists are vertical. Item animators are turned off so updateList swaps redraw
        // without change animations, and setHasFixedSize tells RecyclerView that adapter changes
        // do not resize the list view itself.
        rvChannels.layoutManager = LinearLayoutManager(this)
        rvCategories.layoutManager = LinearLayoutManager(this)
        
        // Otimizar RecyclerViews
        rvChannels.itemAnimator = null
        rvCategories.itemAnimator = null
        rvChannels.setHasFixedSize(true)
        rvCategories.setHasFixedSize(true)
        
        // View cache and recycled pool sizes
        rvChannels.setItemViewCacheSize(20)
        rvCategories.setItemViewCacheSize(16)
        // Pool limits apply to view type 0, the default type for an adapter that does not override
        // getItemViewType.
        rvChannels.recycledViewPool.setMaxRecycledViews(0, 30)
        rvCategories.recycledViewPool.setMaxRecycledViews(0, 24)
        
        playerLoading.visibility = View.GONE
        
        setupChannelSearchBox()
        

        // The button toggles: it opens the picker when the category list is hidden and closes it
        // otherwise.
        findViewById<View>(R.id.btn_select_category).setOnClickListener {
            setCategoryPickerOpen(rvCategories.visibility != View.VISIBLE)
        }
        
        // Tapping the preview opens the last played channel
        findViewById<View>(R.id.player_container).setOnClickListener {
            lastPlayedChannel?.let {
                openTvPlayer(it)
            }
        }
        // Made focusable so the D-pad can reach the preview; setCategoryPickerOpen turns this off
        // while the category list is showing.
        findViewById<View>(R.id.player_container).isFocusable = true
        findViewById<View>(R.id.player_container).isClickable = true
        
        // Player Controls
        btnFavoritePlayer.setOnClickListener {
            lastPlayedChannel?.let {
                FavoriteManager.toggleFavorite(this, it.streamId)
                updateFavoriteButton()
                // In the favourites view the list is rebuilt so an un-favourited channel
                // disappears immediately.
                if (currentCategoryId == "-1") updateChannelList("-1")
            }
        }
        
        btnQuality.setOnClickListener {
            showQualitySelector()
        }
        
        btnGuidePlayer.setOnClickListener {
            // The guide needs a current channel and the stored dns, user and pass. Picking a
            // programme in the dialog schedules it.
            lastPlayedChannel?.let { channel ->
                EpgGuideDialog.show(this, channel, dns, user, pass, ScheduleEpgListingAction(this, channel))
            }
        }
    }

    lateinit var tvSelectedCategory: TextView


    /**
     * Assigning the callback property replaces any earlier one, so calling this on every
     * showTvLayout does not stack listeners.
     */
    private fun attachPlayerListeners() {
        // The callback may arrive off the main thread, so view changes go through runOnUiThread;
        // only buffering schedules the indicator, every other state hides it at once.
        SharedPlayerManager.onPlaybackStateChanged = { state ->
            runOnUiThread {
                when (state) {
                    Player.STATE_BUFFERING -> showPlayerLoadingDelayed()
                    Player.STATE_READY -> hidePlayerLoadingNow()
                    else -> hidePlayerLoadingNow()
                }
            }
        }
    }

    private fun showPlayerLoadingDelayed() {
        // Does nothing if the indicator is already visible or a show is already pending.
        if (playerLoading.visibility == View.VISIBLE || playerLoadingShowRunnable != null) return
        // Adia a exibição em 450 ms; só mostra se o player ainda estiver em buffering/ocioso.
        val r = Runnable {
            playerLoadingShowRunnable = null
            // The player state is re-checked when the delay ends, so a stall shorter than 450 ms
            // never shows the indicator.
            if (SharedPlayerManager.isBufferingOrIdle()) playerLoading.visibility = View.VISIBLE
        }
        playerLoadingShowRunnable = r
        handler.postDelayed(r, 450)
    }

    private fun hidePlayerLoadingNow() {
        // Cancels a pending delayed show before hiding, otherwise the indicator could pop up after
        // playback has resumed.
        playerLoadingShowRunnable?.let { handler.removeCallbacks(it) }
        playerLoadingShowRunnable = null
        playerLoading.visibility = View.GONE
    }

    // ── Categorias ────────────────────────────────────────────────────────────

    /**
     * Alterna entre modo lista (true) e modo player (false).
     * - true  → exibe a lista de categorias e esconde a lista de canais.
     * - false → exibe a lista de canais, torna o player focável e devolve o
     *           foco à lista de canais.
     */
    internal fun setCategoryPickerOpen(open: Boolean) {
        val playerContainer = findViewById<View>(R.id.player_container)
        if (open) {
            rvCategories.visibility = View.VISIBLE
            rvChannels.visibility = View.GONE
            // The preview is taken out of the focus order while the category list is open, so
            // D-pad movement stays inside the list.
            playerContainer.isFocusable = false
            focusCurrentCategoryInList()
        } else {
            rvCategories.visibility = View.GONE
            rvChannels.visibility = View.VISIBLE
            playerContainer.isFocusable = true
            // Focus is requested after the visibility change has been laid out; a request made at
            // once could land on a view that is still hidden.
            rvChannels.post { rvChannels.requestFocus() }
        }
    }

    /**
     * Focuses the row of the current category, or the last remembered row when the current id is
     * not in the list. Two posts are needed: the first scrolls the row into place, and the second
     * runs after layout, when the row's ViewHolder exists and can take focus. If no holder is
     * found, focus goes to the list itself.
     */
    private fun focusCurrentCategoryInList() {
        // For example, with currentCategoryId "-1" the index is 1, because favourites is the
        // second fixed entry.
        val index = categories.indexOfFirst { it.categoryId == currentCategoryId }
            .takeIf { it >= 0 }
            ?: currentCategoryFocusIndex

        currentCategoryFocusIndex = index.coerceAtLeast(0)

        rvCategories.post {
            (rvCategories.layoutManager as? LinearLayoutManager)
                ?.scrollToPositionWithOffset(currentCategoryFocusIndex, 0)

            rvCategories.post {
                val holder = rvCategories.findViewHolderForAdapterPosition(currentCategoryFocusIndex)
                holder?.itemView?.requestFocus() ?: rvCategories.requestFocus()
            }
        }
    }

    private fun setupChannelSearchBox() {
        etChannelSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun afterTextChanged(s: Editable?) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Filtering runs only in search mode, so clearing the text in closeChannelSearch
                // does not trigger a search.
                if (channelSearchMode) applyChannelSearchQuery(s?.toString().orEmpty())
            }
        })

        // Any editor action, such as the keyboard's done key, moves focus to the results and
        // consumes the event.
        etChannelSearch.setOnEditorActionListener { _, _, _ ->
            rvChannels.requestFocus()
            true
        }
    }

    /**
     * Enters search mode under the local id "-2" and shows the box over the channel list. The
     * current text is applied at once, so reopening search shows the results of the previous query
     * if it was not cleared.
     */
    private fun openChannelSearch() {
        channelSearchMode = true
        currentCategoryId = "-2"

        val index = categories.indexOfFirst { it.categoryId == "-2" }
        currentCategoryFocusIndex = index.coerceAtLeast(0)

        tvSelectedCategory.text = "Pesquisar"
        rvCategories.visibility = View.GONE
        rvChannels.visibility = View.VISIBLE
        etChannelSearch.visibility = View.VISIBLE
        etChannelSearch.requestFocus()

        applyChannelSearchQuery(etChannelSearch.text?.toString().orEmpty())

        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(etChannelSearch, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * A no-op when the views are not bound yet or search is already closed. The text is kept
     * unless clearText is set, so a later openChannelSearch can show the same results again.
     */
    internal fun closeChannelSearch(clearText: Boolean) {
        if (!::etChannelSearch.isInitialized) return
        if (!channelSearchMode && etChannelSearch.visibility == View.GONE) return

        channelSearchMode = false
        etChannelSearch.visibility = View.GONE

        if (clearText) {
            etChannelSearch.text?.clear()
        }
    }

    /**
     * Lowercases and replaces the listed Portuguese accented vowels and ç with plain letters, so
     * "Ação" and "acao" compare equal. Accented letters not listed here are left unchanged.
     */
    private fun normalizeChannelSearch(value: String): String {
        return value.lowercase()
            .replace("á", "a").replace("à", "a").replace("ã", "a").replace("â", "a")
            .replace("é", "e").replace("ê", "e")
            .replace("í", "i")
            .replace("ó", "o").replace("õ", "o").replace("ô", "o")
            .replace("ú", "u")
            .replace("ç", "c")
    }

    /**
     * Filters, ranks and caps the channel search, then shows the result in the shared channel
     * adapter. Channels whose category name counts as adult are excluded, and an empty query shows
     * an empty list.
     */
    private fun applyChannelSearchQuery(query: String) {
        lastChannelSearchQuery = query
        val q = normalizeChannelSearch(query.trim())
        val restrictedCategoryIds = categories
            .filter { isAdultCategory(it.categoryName) }
            .map { it.categoryId }
            .toSet()

        // Search all channels outside the restricted categories
        val matchedChannels = if (q.isEmpty()) {
            emptyList()
        } else {
            // Ranking puts names that start with the query before names that only contain it, then
            // shorter names first. For query "glo", "globo sp" (prefix, length 8) comes before "tv
            // globo", and "globo" before "globo sp". At most 220 matches are kept.
            allChannels.asSequence()
                .filter { channel -> !restrictedCategoryIds.contains(channel.categoryId) }
                .map { channel -> 
                    val name = channel.name ?: ""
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

        // With grouping on, each group's representative is copied with the group's base name and
        // at most 80 groups are shown; otherwise the first 120 matches are shown.
        val slice = if (q.length > 0 && ChannelGroupingManager.isGroupingEnabled(this)) {
            ChannelGroupingManager.groupChannels(matchedChannels, this)
                .map { group -> group.representative.copy(group.baseName) }
                .take(80)
        } else {
            matchedChannels.take(120)
        }

        // The adapter is created on first use and shared with updateChannelList. Later calls only
        // refresh its credentials and list, which keeps the RecyclerView's scroll state.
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
                    // Second callback: when favourites change while the favourites view is open,
                    // the list is rebuilt so it matches.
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

    /**
     * Leaves search and shows the chosen channel inside its own category. A channel without a
     * category id lands in "0", all channels.
     */
    private fun openChannelFromSearch(channel: LiveStream) {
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

    /**
     * Creates a fresh CategoryAdapter over the shared categories list. "-2" opens search, names
     * that count as adult first require the PIN, and every other category closes search and loads
     * its channels. The second callback records the focused row for focusCurrentCategoryInList.
     */
    private fun bindCategoryRecyclerAdapter() {
        rvCategories.adapter = CategoryAdapter(
            categories,
            { category ->
                when {
                    category.categoryId == "-2" -> openChannelSearch()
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
        // The three fixed entries always come first, so search, favourites and all channels sit at
        // positions 0, 1 and 2 ahead of the live categories kept by CategoryPreferencesManager.
        categories.clear()
        categories.add(Category("-2", "Pesquisar"))
        categories.add(Category("-1", "Favoritos"))
        categories.add(Category("0", "Todos os Canais"))
        categories.addAll(CategoryPreferencesManager.apply(this, CategoryPreferencesManager.TYPE_LIVE, DataHolder.liveCategories))
        bindCategoryRecyclerAdapter()

        allChannels.clear()
        allChannels.addAll(DataHolder.liveStreams)

        // The per-category cache is filled in the background; until it is ready, updateChannelList
        // filters allChannels itself.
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
                // Without such a category, the first channel whose category name does not count as
                // adult is played.
                allChannels.find { ch -> 
                    val catName = categories.find { it.categoryId == ch.categoryId }?.categoryName ?: ""
                    !isAdultCategory(catName)
                }?.let { playChannel(it) }
            }
        }
        revealMainContent()
    }

    private fun buildChannelCacheAsync() {
        // Runs on a plain Thread. Only "0" and the categories kept by the preferences filter are
        // stored, so favourites and any other id fall through to the computation in
        // updateChannelList.
        Thread {
            // Restricted category IDs
            val restrictedIds = categories.filter { isAdultCategory(it.categoryName) }.map { it.categoryId }.toSet()
            
            channelsByCategory["0"] = allChannels.filter { it.categoryId !in restrictedIds }

            // Only categories kept by the preferences filter get a cached list; the "0" entry is filled
            // separately above. Favourites ("-1") change, so they are read afresh each time.
            for (cat in CategoryPreferencesManager.apply(this@MainActivity, CategoryPreferencesManager.TYPE_LIVE, DataHolder.liveCategories)) {
                channelsByCategory[cat.categoryId] = allChannels.filter { it.categoryId == cat.categoryId }
            }
        }.start()
    }


    private fun showTvLayout() {
        // hideAllGrids also stops showcase rotation, so the live tab has no card timers running.
        hideAllGrids()
        tvLayout.visibility = View.VISIBLE

        // Attach the shared player to this layout's view
        SharedPlayerManager.attachToView(this, playerView)
        attachPlayerListeners()
        SharedPlayerManager.resume()

        // If the shared player was pointed at another stream while away, such as in the
        // full-screen player, the preview switches back to the last channel shown here.
        if (lastPlayedChannel != null && !SharedPlayerManager.isPlayingChannel(lastPlayedChannel!!.streamId)) {
            playChannel(lastPlayedChannel!!)
        }

        handler.removeCallbacks(bannerRotationRunnable)

        // Focus the channel list once it is laid out
        rvChannels.post { rvChannels.requestFocus() }
    }

    /**
     * Shows the channels of one category in the shared adapter and keeps the preview consistent
     * with them. Any id other than "-2" closes search, and the focus index follows the category
     * when it is in the list.
     */
    fun updateChannelList(categoryId: String) {
        if (categoryId != "-2") closeChannelSearch(false)
        currentCategoryId = categoryId
        val idx = categories.indexOfFirst { it.categoryId == categoryId }
        if (idx >= 0) currentCategoryFocusIndex = idx

        // Cached lists are used when present. On a miss, "0" means all channels outside adult
        // categories, "-1" the current favourites, "-2" an empty list, and any other id the
        // channels with that category id.
        var list = channelsByCategory[categoryId]

        if (list == null) {
            list =
                if (categoryId == "0") {
                    // All channels except those in adult categories
                    val restrictedIds = categories.filter { isAdultCategory(it.categoryName) }.map { it.categoryId }.toSet()
                    allChannels.filter { it.categoryId !in restrictedIds }
                }
                            else if (categoryId == "-1")
                                FavoriteManager.getFavoriteChannels(this, allChannels)
                            else if (categoryId == "-2")
                                emptyList()
                            else
                                allChannels.filter { it.categoryId == categoryId }
        }

        // Grouping replaces the list with one representative per group, renamed to the group's
        // base name, so the stream ids compared below are those of the representatives.
        if (ChannelGroupingManager.isGroupingEnabled(this)) {
            val groups = ChannelGroupingManager.groupChannels(list, this)
            list = groups.map { group ->
                val representative = group.representative
                representative.copy(name = group.baseName)
            }
        }

        if (channelAdapter == null) {
            channelAdapter =
                    ChannelAdapter(
                            list,
                            { channel ->
                                if (channelSearchMode) openChannelFromSearch(channel)
                                else if (SharedPlayerManager.isPlayingChannel(channel.streamId)) openTvPlayer(channel)
                                else playChannel(channel)
                            },
                            { if (currentCategoryId == "-1") updateChannelList("-1") },
                            dns,
                            user,
                            pass
                    )
            rvChannels.adapter = channelAdapter
        } else {
            channelAdapter!!.setEpgCredentials(dns, user, pass)
            channelAdapter!!.updateList(list)
        }

        // The preview changes only when the last channel is not in the new list. For example, with
        // [A, B] shown while C plays, A starts playing; with [A, C], C keeps playing.
        if (list.isNotEmpty()) {
            val channelStillVisible = lastPlayedChannel != null && list.any { it.streamId == lastPlayedChannel!!.streamId }
            if (!channelStillVisible) playChannel(list[0])
            rvChannels.post { rvChannels.requestFocus() }
        } else {
            // An empty favourites list also stops playback and clears the channel name, since no
            // favourite remains to show.
            if (currentCategoryId == "-1") {
                lastPlayedChannel = null
                tvChannelNameEPG.text = ""
                SharedPlayerManager.stop()
            }
            Toast.makeText(this, "Nenhum canal encontrado", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Starts a channel in the preview and refreshes everything tied to it. The dns chosen by the
     * app's dnsManager is preferred, with the stored dns as fallback. Quality variants are the
     * channels that ChannelGroupingManager groups with this one, and the index falls back to 0
     * when the channel itself is not found among them.
     */
    private fun playChannel(channel: LiveStream) {
        lastPlayedChannel = channel
        tvChannelNameEPG.text = channel.name
        val activeDns = UnitVApp.instance.dnsManager.currentDns ?: dns
        SharedPlayerManager.playChannel(this, channel, activeDns, user, pass)

        currentQualityVariants = ChannelGroupingManager.getVariantsForChannel(channel, allChannels, this)
        currentQualityIndex =
                currentQualityVariants.indexOfFirst { it.streamId == channel.streamId }.coerceAtLeast(0)

        updateQualityButton()
        updateFavoriteButton()
        updatePlayerEpg(channel)
    }

    private fun updateFavoriteButton() {
        val ch = lastPlayedChannel ?: return
        val isFav = FavoriteManager.isFavorite(this, ch.streamId)
        btnFavoritePlayer.setImageResource(if (isFav) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off)
    }

    private fun updateQualityButton() {
        // With zero or one variant there is nothing to choose, so the button is hidden.
        if (currentQualityVariants.size <= 1) {
            btnQuality.visibility = View.GONE
            return
        }
        btnQuality.visibility = View.VISIBLE
        // The label is the quality extracted from the variant's name, or "AUTO" when none can be
        // extracted or the index is out of range.
        val quality = ChannelGroupingManager.extractQuality(
                currentQualityVariants.getOrNull(currentQualityIndex)?.name ?: ""
        )
                ?: "AUTO"
        btnQuality.text = quality
    }

    private fun showQualitySelector() {
        if (currentQualityVariants.size <= 1) return
        // Row labels use the same extraction as the button, so several variants without a
        // recognisable quality all show as "AUTO".
        val names = currentQualityVariants.map { ChannelGroupingManager.extractQuality(it.name) ?: "AUTO" }.toTypedArray()
        val dialog = AlertDialog.Builder(this)
                .setTitle("Selecionar qualidade")
                .setSingleChoiceItems(names, currentQualityIndex) { dialogInterface, which ->
                    currentQualityIndex = which
                    // Picking a row plays that variant through playChannel, which recomputes the
                    // variant list for the new channel.
                    val selectedChannel = currentQualityVariants[which]
                    dialogInterface.dismiss()
                    playChannel(selectedChannel)
                }
                .setNegativeButton("CANCELAR", null)
                .show()
        ImmersiveUiHelper.applyDialog(dialog)
    }

    private fun updatePlayerEpg(channel: LiveStream) {
        // The old programme text and bar are cleared first so the previous channel's EPG never
        // shows under the new one.
        tvCurrentProgramPlayer.text = ""
        epgProgressBarMain.visibility = View.INVISIBLE
        resetEpgProgressBar()
        val cached = EpgManager.getCachedEpg(channel.streamId)
        // A cached entry is bound at once. Otherwise the asynchronous result is used only if this
        // channel is still the one playing when it arrives.
        if (cached != null) bindPlayerEpg(cached, channel.streamId)
        else EpgManager.fetchEpgAsync(channel, dns, user, pass) { entry ->
            if (lastPlayedChannel?.streamId == channel.streamId && entry != null) bindPlayerEpg(entry, channel.streamId)
        }
    }

    /**
     * forChannelId -1 skips the check that the entry still belongs to the playing channel.
     */
    private fun bindPlayerEpg(entry: EpgManager.EpgEntry, forChannelId: Int = -1) {
        if (forChannelId != -1 && lastPlayedChannel?.streamId != forChannelId) return
        tvCurrentProgramPlayer.text =
                if (!entry.currentProgram.isNullOrBlank()) "Agora: ${entry.currentProgram}" else ""
        val progress = EpgManager.getProgramProgress(entry)
        val container = epgProgressBarMain.parent as? View ?: return
        // Width is read in a posted block so the parent has been measured. For example, a parent
        // 800 px wide and progress 0.25 give a 200 px bar. A progress of 0 or an unmeasured parent
        // hides the bar.
        epgProgressBarMain.post {
            val parentW = container.width
            if (parentW > 0 && progress > 0f) {
                epgProgressBarMain.layoutParams =
                        epgProgressBarMain.layoutParams.apply {
                            this.width = (parentW * progress).toInt()
                        }
                epgProgressBarMain.visibility = View.VISIBLE
            } else {
                epgProgressBarMain.visibility = View.INVISIBLE
            }
        }
    }

    lateinit var tvTabLoadingMessage: TextView

    private fun resetEpgProgressBar() {
        val lp = epgProgressBarMain.layoutParams
        lp.width = 0
        epgProgressBarMain.layoutParams = lp
    }

    /**
     * Takes epoch seconds, multiplying by 1000 for Date, and returns a local "HH:mm" string. 0 or
     * any formatting error gives an empty string.
     */
    fun formatTimestamp(ts: Long): String {
        if (ts == 0L) return ""
        return try {
            val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
            sdf.format(Date(ts * 1000))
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
        // Stopping rotation here means each show*Layout starts without timers; the apply*Cards
        // methods start a fresh rotation for their own slots.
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
            tabLoadingShowRunnable = null
            tvTabLoadingMessage.text = message
            tabLoadingOverlay.visibility = View.VISIBLE
        }
        handler.postDelayed(tabLoadingShowRunnable!!, TAB_LOADING_DELAY_MS)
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
     * Unlike scheduleTabLoading, the refresh overlay appears immediately, with no delay.
     */
    private fun showCatalogRefreshLoading() {
        cancelTabLoadingSchedule()
        tvTabLoadingMessage.text = "Atualizando biblioteca\u2026"
        tabLoadingOverlay.visibility = View.VISIBLE
    }

    private inline fun runWithTabLoading(message: String, work: () -> Unit) {
        scheduleTabLoading(message)
        try {
            work()
        } finally {
            hideTabLoading()
        }
    }

    /**
     * The highlights grid pauses the preview player; loadNovidades fills the cards separately.
     */
    private fun showGridLayout() {
        hideAllGrids()
        mainGrid.visibility = View.VISIBLE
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

        // Cards indexed into ShowcaseDatabase are preferred. Only when none exist are the cards
        // built from DataHolder.allMovies, which fetchMoviesDesignContent also needs loaded.
        val cached = ShowcaseDatabase.get(this).loadTab(ShowcaseIndexer.TAB_MOVIES)
        if (cached.isNotEmpty()) {
            applyMovieCards(cached)
        }
        if (cached.isEmpty() && DataHolder.allMovies.isNotEmpty()) {
            // Sem cache: preenche os cards a partir dos filmes em memória.
            fetchMoviesDesignContent()
        }
        // Rewires the movie navigation buttons each time the tab is shown, with categories
        // resolved from the current DataHolder.
        setupMovieNavButtons()
        findViewById<View>(R.id.card_banner)?.requestFocus()
    }

    private fun showKidsLayout() {
        hideAllGrids()
        kidsGrid.visibility = View.VISIBLE
        SharedPlayerManager.pause()
        handler.removeCallbacks(bannerRotationRunnable)

        val cached = ShowcaseDatabase.get(this).loadTab(ShowcaseIndexer.TAB_KIDS)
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

        val cached = ShowcaseDatabase.get(this).loadTab(ShowcaseIndexer.TAB_SERIES)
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

        val cached = ShowcaseDatabase.get(this).loadTab(ShowcaseIndexer.TAB_NOVELAS)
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
        // The loading overlay is hidden directly so a pending show from another tab does not cover
        // the anime grid.
        hideTabLoading()

        val cached = ShowcaseDatabase.get(this).loadTab(ShowcaseIndexer.TAB_ANIME)
        if (cached.isNotEmpty()) {
            applyAnimeCards(cached)
        } else if (DataHolder.allSeries.isNotEmpty()) {
            // With no cached cards, the anime showcase is indexed in the background. The fresh
            // cards are applied only if the user is still on the anime tab, and runOnUiThread
            // keeps the view update on the main thread whichever thread the callback uses.
            ShowcaseIndexer.indexAnimeAsync(this) {
                val fresh = ShowcaseDatabase.get(this).loadTab(ShowcaseIndexer.TAB_ANIME)
                if (fresh.isNotEmpty() && activeTabId == R.id.tab_anime) {
                    runOnUiThread { applyAnimeCards(fresh) }
                }
            }
        }
        findViewById<View>(R.id.card_anime1)?.requestFocus()
    }

    private fun applyMovieCards(cards: List<ShowcaseDatabase.ShowcaseCard>) {
        // The first four cards feed the rotating banner; a movie card holds the category id in
        // extra1 and the container extension in extra2, and the cinema cards below map them the
        // same way.
        val moviesInBanner = cards.take(4).map { c ->
            VodStream(
                name = c.name,
                streamId = c.itemId,
                streamIcon = c.coverUrl,
                backdropPath = c.coverUrl?.let { listOf(it) },
                containerExtension = c.extra2,
                categoryId = c.extra1
            )
        }
        // Cards after the first four feed the two cinema cards and the rotation pool.
        val moviesInCollection = cards.drop(4)

        bannerMovies = moviesInBanner
        if (bannerMovies.isNotEmpty()) {
            bannerIndex = 0
            updateBannerView(bannerMovies[0], 0)
            handler.removeCallbacks(bannerRotationRunnable)
            handler.postDelayed(bannerRotationRunnable, 5000)
        }

        if (moviesInCollection.isNotEmpty()) {
            val c1 = moviesInCollection[0]
            tvCinema1Title.text = c1.name
            loadImage(c1.coverUrl, ivCinema1)
            val vod = VodStream(
                c1.name, c1.itemId, c1.coverUrl, containerExtension = c1.extra2, categoryId = c1.extra1
            )
            findViewById<View>(R.id.card_cinema1).setOnClickListener { openMovieDetails(vod) }
        }
        if (moviesInCollection.size >= 2) {
            val c2 = moviesInCollection[1]
            tvCinema2Title.text = c2.name
            loadImage(c2.coverUrl, ivCinema2)
            val vod = VodStream(
                c2.name, c2.itemId, c2.coverUrl, containerExtension = c2.extra2, categoryId = c2.extra1
            )
            findViewById<View>(R.id.card_cinema2).setOnClickListener { openMovieDetails(vod) }
        }

        // The rotation pool is the cards after the banner, or all cards when there are four or
        // fewer, capped at 8. Offsets 0 and 1 keep the two cinema cards on different entries: with
        // 4 cards and rotation index 3, slot 0 shows card 3 and slot 1 shows card (3 + 1) % 4 = 0.
        val pool = moviesInCollection.ifEmpty { cards }.take(8)
        startShowcaseRotation(
            listOf(
                ShowcaseSlot(R.id.card_cinema1, R.id.iv_cinema1, R.id.tv_cinema1_title, pool, "vod", 0),
                ShowcaseSlot(R.id.card_cinema2, R.id.iv_cinema2, R.id.tv_cinema2_title, pool, "vod", 1),
            )
        )
    }

    private fun applyKidsCards(cards: List<ShowcaseDatabase.ShowcaseCard>) {
        val imgIds   = listOf(R.id.iv_kids_main, R.id.iv_kids_small2, R.id.iv_kids_small3, R.id.iv_kids_small4, R.id.iv_kids_small5, R.id.iv_kids_rect1, R.id.iv_kids_rect2)
        val titleIds = listOf(R.id.tv_kids_main_title, R.id.tv_kids_small2_title, R.id.tv_kids_small3_title, R.id.tv_kids_small4_title, R.id.tv_kids_small5_title, R.id.tv_kids_rect1_title, R.id.tv_kids_rect2_title)
        val cardIds  = listOf(R.id.card_kids_main, R.id.card_kids_small2, R.id.card_kids_small3, R.id.card_kids_small4, R.id.card_kids_small5, R.id.card_kids_rect1, R.id.card_kids_rect2)

        // Up to seven cards fill the kids grid in layout order; extra cards are only used by the
        // rotation below.
        cards.forEachIndexed { i, c ->
            if (i < imgIds.size) {
                loadImage(c.coverUrl, findViewById(imgIds[i]))
                findViewById<TextView>(titleIds[i]).text = c.name
                val vod = VodStream(c.name, c.itemId, c.coverUrl, null, c.extra2, c.extra1)
                findViewById<View>(cardIds[i]).setOnClickListener { openMovieDetails(vod) }
            }
        }

        // Only the main card and the first rectangle rotate, both over the first 10 cards, one
        // position apart.
        val kidsSlots = listOf(
            ShowcaseSlot(R.id.card_kids_main,   R.id.iv_kids_main,   R.id.tv_kids_main_title,   cards.take(10), "vod", 0),
            ShowcaseSlot(R.id.card_kids_rect1,  R.id.iv_kids_rect1,  R.id.tv_kids_rect1_title,  cards.take(10), "vod", 1)
        )
        startShowcaseRotation(kidsSlots)
    }

    /**
     * The first three cards go to the banner and the two side cards. Only the side cards rotate,
     * with offsets 1 and 2, so the banner stays fixed while the sides cycle through the first 8
     * cards.
     */
    private fun applySeriesCards(cards: List<ShowcaseDatabase.ShowcaseCard>) {
        cards.getOrNull(0)?.let { c ->
            val s = c.toSeriesStream()
            tvSeriesBannerTitle.text = c.name.uppercase()
            loadImage(c.coverUrl, ivSeriesBanner)
            findViewById<View>(R.id.card_series_banner).setOnClickListener { openSeriesDetails(s) }
        }
        cards.getOrNull(1)?.let { c ->
            val s = c.toSeriesStream()
            tvSeriesNovelasTitle.text = c.name
            loadImage(c.coverUrl, ivSeriesNovelas)
            findViewById<View>(R.id.card_series_novelas).setOnClickListener { openSeriesDetails(s) }
        }
        cards.getOrNull(2)?.let { c ->
            val s = c.toSeriesStream()
            tvSeriesGloboplayTitle.text = c.name
            loadImage(c.coverUrl, ivSeriesGloboplay)
            findViewById<View>(R.id.card_series_globoplay).setOnClickListener { openSeriesDetails(s) }
        }
        startShowcaseRotation(listOf(
            ShowcaseSlot(R.id.card_series_novelas, R.id.iv_series_novelas, R.id.tv_series_novelas_title, cards.take(8), "series", 1),
            ShowcaseSlot(R.id.card_series_globoplay, R.id.iv_series_globoplay, R.id.tv_series_globoplay_title, cards.take(8), "series", 2)
        ))
    }

    /**
     * Same layout as applySeriesCards for the novelas grid: the banner is fixed and the two
     * posters rotate with offsets 1 and 2.
     */
    private fun applyNovelasCards(cards: List<ShowcaseDatabase.ShowcaseCard>) {
        cards.getOrNull(0)?.let { c ->
            val s = c.toSeriesStream()
            tvNovelasBannerTitle.text = c.name.uppercase()
            loadImage(c.coverUrl, ivNovelasBanner)
            findViewById<View>(R.id.card_novelas_banner).setOnClickListener { openSeriesDetails(s) }
        }
        cards.getOrNull(1)?.let { c ->
            val s = c.toSeriesStream()
            tvNovelasPoster1Title.text = c.name
            loadImage(c.coverUrl, ivNovelasPoster1)
            findViewById<View>(R.id.card_novelas_poster1).setOnClickListener { openSeriesDetails(s) }
        }
        cards.getOrNull(2)?.let { c ->
            val s = c.toSeriesStream()
            tvNovelasPoster2Title.text = c.name
            loadImage(c.coverUrl, ivNovelasPoster2)
            findViewById<View>(R.id.card_novelas_poster2).setOnClickListener { openSeriesDetails(s) }
        }
        startShowcaseRotation(listOf(
            ShowcaseSlot(R.id.card_novelas_poster1, R.id.iv_novelas_poster1, R.id.tv_novelas_poster1_title, cards.take(8), "series", 1),
            ShowcaseSlot(R.id.card_novelas_poster2, R.id.iv_novelas_poster2, R.id.tv_novelas_poster2_title, cards.take(8), "series", 2)
        ))
    }

    /**
     * Up to five cards fill the anime grid in order; the first two cards rotate over the first 10
     * with offsets 0 and 1.
     */
    private fun applyAnimeCards(cards: List<ShowcaseDatabase.ShowcaseCard>) {
        val imgIds   = listOf(R.id.iv_anime1, R.id.iv_anime2, R.id.iv_anime3, R.id.iv_anime4, R.id.iv_anime5)
        val titleIds = listOf(R.id.tv_anime1_title, R.id.tv_anime2_title, R.id.tv_anime3_title, R.id.tv_anime4_title, R.id.tv_anime5_title)
        val cardIds  = listOf(R.id.card_anime1, R.id.card_anime2, R.id.card_anime3, R.id.card_anime4, R.id.card_anime5)

        cards.forEachIndexed { i, c ->
            if (i < imgIds.size) {
                loadImage(c.coverUrl, findViewById(imgIds[i]))
                findViewById<TextView>(titleIds[i]).text = c.name
                val s = c.toSeriesStream()
                findViewById<View>(cardIds[i]).setOnClickListener { openSeriesDetails(s) }
            }
        }
        startShowcaseRotation(listOf(
            ShowcaseSlot(R.id.card_anime1, R.id.iv_anime1, R.id.tv_anime1_title, cards.take(10), "series", 0),
            ShowcaseSlot(R.id.card_anime2, R.id.iv_anime2, R.id.tv_anime2_title, cards.take(10), "series", 1)
        ))
    }

    // Only slots with more than one card take part in the rotation.
    private fun startShowcaseRotation(slots: List<ShowcaseSlot>) {
        // Any earlier rotation is stopped first, so switching tabs never leaves two sets of slots
        // updating.
        stopShowcaseRotation()
        showcaseSlots = slots.filter { it.cards.size > 1 }
        showcaseRotationIndex = 0
        // The first change happens 6.5 s after the cards are bound, not immediately.
        if (showcaseSlots.isNotEmpty()) handler.postDelayed(showcaseRotationRunnable, 6500)
    }

    private fun stopShowcaseRotation() {
        handler.removeCallbacks(showcaseRotationRunnable)
        showcaseSlots = emptyList()
    }

    private fun rotateShowcaseSlots() {
        if (showcaseSlots.isEmpty()) return
        // The counter is incremented before use, so the first tick moves every slot one card past
        // its starting card. For a slot with offset 1 over 8 cards, tick 1 shows card 2 and tick 7
        // shows card 0.
        showcaseRotationIndex++
        showcaseSlots.forEach { slot ->
            val card = slot.cards[(showcaseRotationIndex + slot.offset) % slot.cards.size]
            bindShowcaseCard(slot, card)
        }
    }

    private fun bindShowcaseCard(slot: ShowcaseSlot, card: ShowcaseDatabase.ShowcaseCard) {
        loadImage(card.coverUrl, findViewById(slot.imageId))
        findViewById<TextView>(slot.titleId).text = card.name
        // The click listener is replaced with each rotation so a tap opens the card currently
        // shown. A content type other than "vod" or "series" opens the movie category screen for
        // "0", titled with the card name.
        findViewById<View>(slot.cardId).setOnClickListener {
            when (slot.contentType) {
                "vod" -> openMovieDetails(VodStream(card.name, card.itemId, card.coverUrl, null, card.extra2, card.extra1))
                "series" -> openSeriesDetails(card.toSeriesStream())
                else -> {
                    val intent = Intent(this, MovieCategoryActivity::class.java)
                    intent.putExtra("CATEGORY_ID", "0")
                    intent.putExtra("CATEGORY_NAME", card.name)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * For series cards, extra1 is read as the category id and extra2 as the category name; movie
     * cards read extra2 as the container extension instead.
     */
    private fun ShowcaseDatabase.ShowcaseCard.toSeriesStream(): SeriesStream =
        SeriesStream(
            name = name,
            seriesId = itemId,
            cover = coverUrl,
            categoryId = extra1,
            categoryName = extra2
        )

    /**
     * The categories are resolved once, when the tab is shown, and captured by the listeners, so a
     * later catalogue change takes effect the next time the tab is shown.
     */
    private fun setupMovieNavButtons() {
        val cats = DataHolder.vodCategories
        val cat2026 = cats.firstOrNull {
            CategoryNameUtils.categoryContainsAnyKeyword(it.categoryName, listOf("2026", "Lançamentos"))
        }
        val catCinema = cats.firstOrNull {
            CategoryNameUtils.categoryContainsKeyword(it.categoryName, "Cinema")
        }
        // The PIN-protected button opens the first VOD category whose name counts as adult; if
        // there is none, a toast reports it after the PIN is accepted.
        val catAdult = cats.firstOrNull { isAdultCategory(it.categoryName) }

        findViewById<View>(R.id.btn_genre).setOnClickListener {
            startActivity(Intent(this, MovieCategoryActivity::class.java).apply {
                putExtra("CATEGORY_ID", "0")
                putExtra("CATEGORY_NAME", "Categorias")
            })
        }
        findViewById<View>(R.id.btn_2026).setOnClickListener {
            startActivity(Intent(this, MovieCategoryActivity::class.java).apply {
                putExtra("CATEGORY_ID", cat2026?.categoryId ?: "0")
                putExtra("CATEGORY_NAME", cat2026?.categoryName ?: "Lançamentos")
            })
        }
        findViewById<View>(R.id.btn_cinema).setOnClickListener {
            startActivity(Intent(this, MovieCategoryActivity::class.java).apply {
                putExtra("CATEGORY_ID", catCinema?.categoryId ?: "0")
                putExtra("CATEGORY_NAME", catCinema?.categoryName ?: "Cinema")
            })
        }
        findViewById<View>(R.id.btn_all).setOnClickListener {
            showParentalLockDialog {
                if (catAdult != null) {
                    startActivity(Intent(this, MovieCategoryActivity::class.java).apply {
                        putExtra("CATEGORY_ID", catAdult.categoryId)
                        putExtra("CATEGORY_NAME", catAdult.categoryName)
                    })
                } else {
                    Toast.makeText(this, "Sem categoria adulto", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun setupSeriesNavButtons() {
        val cats = DataHolder.seriesCategories
        val catNovela = CategoryNameUtils.findSeriesCategoryByKeywords(cats, listOf("Novela", "Novelas", "Telenovela"))
        val catNetflix = CategoryNameUtils.findSeriesCategoryByKeywords(cats, listOf("Netflix", "Netflix+", "Séries Netflix"))
        val catNacional = CategoryNameUtils.findSeriesCategoryByKeywords(cats, listOf("Nacional", "Brasileira", "Brasil"))
        val catDoramas = CategoryNameUtils.findSeriesCategoryByKeywords(cats, listOf("Dorama", "Doramas", "Coreano", "Korean"))

        findViewById<View>(R.id.btn_series_genre).setOnClickListener { goSeriesCategory("0", "Categorias") }
        findViewById<View>(R.id.btn_series_national).setOnClickListener {
            goSeriesCategory(catNovela?.categoryId ?: "0", catNovela?.categoryName ?: "Novelas")
        }
        findViewById<View>(R.id.btn_series_air).setOnClickListener {
            // This button falls back from the Netflix id to the Nacional id and then to "0", while
            // its title comes from the Netflix category or the fixed "Netflix".
            goSeriesCategory(catNetflix?.categoryId ?: catNacional?.categoryId ?: "0", catNetflix?.categoryName ?: "Netflix")
        }
        findViewById<View>(R.id.btn_series_top).setOnClickListener {
            goSeriesCategory(catDoramas?.categoryId ?: "0", catDoramas?.categoryName ?: "Doramas")
        }
    }

    private fun goSeriesCategory(catId: String, catName: String) {
        startActivity(Intent(this, SeriesCategoryActivity::class.java).apply {
            putExtra("CATEGORY_ID", catId)
            putExtra("CATEGORY_NAME", catName)
        })
    }

    private fun setupNovelasNavButtons() {
        val cats = DataHolder.seriesCategories
        val allNovelas = cats.filter { CategoryNameUtils.categoryNameLooksLikeNovela(it.categoryName) }
        val globoCat = cats.firstOrNull { CategoryNameUtils.categoryContainsKeyword(it.categoryName, "Globo") }
        val intlCat = cats.firstOrNull { CategoryNameUtils.categoryContainsAnyKeyword(it.categoryName, listOf("Internacional", "Mexico", "Turca", "Turco", "Mexicana", "Colombiana")) }

        // Opens the novelas screen, preselecting the category when one was found
        fun go(c: Category?) {
            startActivity(Intent(this, NovelasCategoryActivity::class.java).apply {
                if (c != null) { putExtra("CATEGORY_ID", c.categoryId); putExtra("CATEGORY_NAME", c.categoryName) }
            })
        }
        findViewById<View>(R.id.btn_novelas_genre).setOnClickListener { startActivity(Intent(this, NovelasCategoryActivity::class.java)) }
        // Globo and international buttons fall back to the first category whose name looks like a
        // novela category.
        findViewById<View>(R.id.btn_novelas_globo).setOnClickListener { go(globoCat ?: allNovelas.firstOrNull()) }
        findViewById<View>(R.id.btn_novelas_international).setOnClickListener { go(intlCat ?: allNovelas.firstOrNull()) }
        findViewById<View>(R.id.btn_novelas_search).setOnClickListener { startActivity(Intent(this, SearchActivity::class.java)) }
    }

    /**
     * Reloads the whole catalogue from the network. Blank dns or user, or a refresh already
     * running, makes this a no-op. Caches are dropped first and the adapter is detached, so no
     * stale rows stay visible and the next updateChannelList builds a new adapter. Progress is
     * shown as done/total. A failure shows a toast, and in every case the finally block re-enables
     * the button, hides the overlay, re-applies whatever DataHolder now holds and requests the
     * panel config again.
     */
    private fun triggerFullCatalogRefresh() {
        if (catalogRefreshInProgress || dns.isBlank() || user.isBlank()) return
        catalogRefreshInProgress = true
        AnimeShowcaseCache.invalidate()
        EpgManager.clearCache()
        channelsByCategory.clear()
        channelAdapter = null
        rvChannels.adapter = null
        findViewById<View>(R.id.iv_reload).isEnabled = false
        showCatalogRefreshLoading()
        lifecycleScope.launch {
            try {
                repository.forceRefreshAllDataFromNetwork(dns, user, pass) { done: Int, total: Int ->
                    runOnUiThread {
                        findViewById<TextView>(R.id.tv_loading_text).text =
                            "Atualizando cat\u00e1logo\u2026 ($done/$total)"
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(
                        this@MainActivity,
                        "Erro ao atualizar. Verifique a conexão.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } finally {
                runOnUiThread {
                    catalogRefreshInProgress = false
                    findViewById<View>(R.id.iv_reload).isEnabled = true
                    hideTabLoading()
                    applyRefreshedCatalogToUi()
                    val mac = getMacAddress(this@MainActivity)
                    repository.getPanelConfig(mac) { }
                }
            }
        }
    }

    // Recarrega as listas a partir do DataHolder e reaplica a categoria e a aba atuais.
    private fun applyRefreshedCatalogToUi() {
        // Does nothing unless DataHolder has data, leaving the lists empty after a failed refresh.
        if (!DataHolder.isDataLoaded) return

        val keepId = currentCategoryId

        // --- Canais ao vivo ---
        categories.clear()
        categories.add(Category("-2", "Pesquisar"))
        categories.add(Category("-1", "Favoritos"))
        categories.add(Category("0", "Todos os Canais"))
        categories.addAll(CategoryPreferencesManager.apply(this@MainActivity, CategoryPreferencesManager.TYPE_LIVE,
            DataHolder.liveCategories
        ))
        bindCategoryRecyclerAdapter()
        allChannels.clear()
        allChannels.addAll(DataHolder.liveStreams)
        buildChannelCacheAsync()

        // The previous category is kept when its id still exists after the refresh, as the fixed
        // ids always do; otherwise the list falls back to all channels.
        if (keepIdValid(keepId)) {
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

    /**
     * False for an empty id or one that is not in the current categories list.
     */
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
        val notice = DataHolder.globalNotice
        // The badge shows while an active global notice or a non-blank global message exists;
        // showGlobalMessage hides it again once opened.
        val hasNotice = (notice?.isActive == true) || !DataHolder.globalMessage.isNullOrBlank()
        notificationBadge.visibility = if (hasNotice) View.VISIBLE else View.GONE
    }

    /**
     * Builds the movie banner and cinema cards from DataHolder when no cached cards exist. Movies
     * in adult categories are excluded. The banner takes up to four movies from the first category
     * containing "2026", or from all movies when there is none, and the cinema cards use the
     * "Cinema" category the same way. Unlike applyMovieCards, this starts no showcase rotation.
     */
    private fun fetchMoviesDesignContent() {
        if (!DataHolder.isDataLoaded) return

        val cats = DataHolder.vodCategories
        val adultCatIds = cats.filter { isAdultCategory(it.categoryName) }.map { it.categoryId }
        val cat2026 = cats.find { CategoryNameUtils.categoryContainsKeyword(it.categoryName, "2026") }
        val catCinema = cats.find { CategoryNameUtils.categoryContainsKeyword(it.categoryName, "Cinema") }

        val allFilteredMovies = DataHolder.allMovies.filter { it.categoryId !in adultCatIds }

        val bannerList = if (cat2026 != null) {
            allFilteredMovies.filter { it.categoryId == cat2026.categoryId }
        } else {
            allFilteredMovies
        }
        bannerMovies = bannerList.take(4)

        if (bannerMovies.isNotEmpty()) {
            bannerIndex = 0
            updateBannerView(bannerMovies[0], 0)
            handler.removeCallbacks(bannerRotationRunnable)
            handler.postDelayed(bannerRotationRunnable, 5000)
        }

        val cinemaList = if (catCinema != null) {
            allFilteredMovies.filter { it.categoryId == catCinema.categoryId }
        } else {
            allFilteredMovies
        }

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
        if (!DataHolder.isDataLoaded) return
        // Up to seven movies chosen by selectKidsVodMovies fill the kids cards in layout order,
        // with no rotation.
        val kidsMovies = CategoryNameUtils.selectKidsVodMovies(
            DataHolder.allMovies,
            DataHolder.vodCategories,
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
        kidsMovies.forEachIndexed { index, movie ->
            if (index < posterIds.size) {
                findViewById<TextView>(titleIds[index]).text = movie.name
                loadImage(movie.streamIcon, findViewById(posterIds[index]))
                findViewById<View>(cardIds[index]).setOnClickListener { openMovieDetails(movie) }
            }
        }
    }

    /**
     * Returns all series whose trimmed category id is empty or not among the adult series
     * categories. If that filter removes everything, the full list is returned, so a non-empty
     * catalogue always yields a non-empty pool.
     */
    private fun seriesPoolForShowcase(): List<SeriesStream> {
        if (DataHolder.allSeries.isEmpty()) return emptyList()
        val adultIds = DataHolder.seriesCategories
            .filter { isAdultCategory(it.categoryName) }
            .map { it.categoryId.trim() }
            .toSet()
        val pool = DataHolder.allSeries.filter { s ->
            val cid = s.categoryId?.trim()
            cid.isNullOrEmpty() || cid !in adultIds
        }
        return pool.ifEmpty { DataHolder.allSeries.toList() }
    }

    /** Pool de séries da vitrine; se vazio, séries de tópicos amplos embaralhadas e, por fim, todas embaralhadas. */
    internal fun resolveShowcasePool(): List<SeriesStream> {
        val strict = seriesPoolForShowcase()
        if (strict.isNotEmpty()) return strict
        return DataHolder.allSeries
            .filter { CategoryNameUtils.matchesBroadShowcaseTopic(it.name) || CategoryNameUtils.matchesBroadShowcaseTopic(it.categoryName) }
            .shuffled()
            .ifEmpty { DataHolder.allSeries.shuffled() }
    }

    // --- SHOWCASE DE SÉRIES ---

    private fun fetchSeriesDesignContent() {
        // The showcase is computed on Dispatchers.Default; the rest of the block resumes on the
        // main thread, since lifecycleScope uses the main dispatcher, and only binds views.
        lifecycleScope.launch {
            val result = withContext(Dispatchers.Default) {
                fetchSeriesShowcaseResult()
            }

            hideTabLoading()

            // Each of the three optional results binds one card: banner, then the two side cards.
            // A null result leaves that card as it was.
            result.c1?.let { s ->
                tvSeriesBannerTitle.text = s.name.uppercase()
                loadImage(s.cover, ivSeriesBanner)
                findViewById<View>(R.id.card_series_banner).setOnClickListener { openSeriesDetails(s) }
            }

            result.c2?.let { s ->
                tvSeriesNovelasTitle.text = s.name
                loadImage(s.cover, ivSeriesNovelas)
                findViewById<View>(R.id.card_series_novelas).setOnClickListener { openSeriesDetails(s) }
            }

            result.c3?.let { s ->
                tvSeriesGloboplayTitle.text = s.name
                loadImage(s.cover, ivSeriesGloboplay)
                findViewById<View>(R.id.card_series_globoplay).setOnClickListener { openSeriesDetails(s) }
            }

            val cats = DataHolder.seriesCategories
            val catNovela = CategoryNameUtils.findSeriesCategoryByKeywords(cats, listOf("Novela", "Novelas", "Telenovela"))
            val catNetflix = CategoryNameUtils.findSeriesCategoryByKeywords(cats, listOf("Netflix", "Netflix+", "Séries Netflix"))
            val catNacional = CategoryNameUtils.findSeriesCategoryByKeywords(cats, listOf("Nacional", "Brasileira", "Brasil"))
            val catDoramas = CategoryNameUtils.findSeriesCategoryByKeywords(cats, listOf("Dorama", "Doramas", "Coreano", "Korean"))

            fun startSeriesCat(catId: String, catName: String) {
                val intent = Intent(this@MainActivity, SeriesCategoryActivity::class.java).apply {
                    putExtra("CATEGORY_ID", catId)
                    putExtra("CATEGORY_NAME", catName)
                }
                startActivity(intent)
            }

            // The button wiring repeats setupSeriesNavButtons, so which of the two ran last
            // decides nothing new.
            findViewById<View>(R.id.btn_series_genre).setOnClickListener {
                startSeriesCat("0", "Categorias")
            }
            findViewById<View>(R.id.btn_series_national).setOnClickListener {
                startSeriesCat(catNovela?.categoryId ?: "0", catNovela?.categoryName ?: "Novelas")
            }
            findViewById<View>(R.id.btn_series_air).setOnClickListener {
                val id = catNetflix?.categoryId ?: catNacional?.categoryId ?: "0"
                val name = catNetflix?.categoryName ?: "Netflix"
                startSeriesCat(id, name)
            }
            findViewById<View>(R.id.btn_series_top).setOnClickListener {
                startSeriesCat(catDoramas?.categoryId ?: "0", catDoramas?.categoryName ?: "Doramas")
            }
        }
    }

    // --- SHOWCASE DE NOVELAS ---

    private fun fetchNovelasDesignContent() {
        // Same pattern as the series showcase: the row is built off the main thread, then the
        // banner and two posters are bound on the main thread.
        lifecycleScope.launch {
            val result = withContext(Dispatchers.Default) {
                buildNovelaShowcaseRow(this@MainActivity)
            }

            hideTabLoading()

            result.banner?.let { n ->
                tvNovelasBannerTitle.text = n.name.uppercase()
                loadImage(n.cover, ivNovelasBanner)
                findViewById<View>(R.id.card_novelas_banner).setOnClickListener { openSeriesDetails(n) }
            }
            result.poster1?.let { n ->
                tvNovelasPoster1Title.text = n.name
                loadImage(n.cover, ivNovelasPoster1)
                findViewById<View>(R.id.card_novelas_poster1).setOnClickListener { openSeriesDetails(n) }
            }
            result.poster2?.let { n ->
                tvNovelasPoster2Title.text = n.name
                loadImage(n.cover, ivNovelasPoster2)
                findViewById<View>(R.id.card_novelas_poster2).setOnClickListener { openSeriesDetails(n) }
            }

            val cats = DataHolder.seriesCategories
            val allNovelaCats = cats.filter { CategoryNameUtils.categoryNameLooksLikeNovela(it.categoryName) }

            // Uses the requested id when it exists in the current categories, otherwise the first
            // novela-like category. If neither exists, the screen opens without extras.
            fun openNovelaCategoryById(wantedId: String?) {
                val cat = cats.find { it.categoryId == wantedId } ?: allNovelaCats.firstOrNull()
                val intent = Intent(this@MainActivity, NovelasCategoryActivity::class.java).apply {
                    cat?.let {
                        putExtra("CATEGORY_ID", it.categoryId)
                        putExtra("CATEGORY_NAME", it.categoryName)
                    }
                }
                startActivity(intent)
            }

            findViewById<View>(R.id.btn_novelas_genre).setOnClickListener {
                startActivity(Intent(this@MainActivity, NovelasCategoryActivity::class.java))
            }
            findViewById<View>(R.id.btn_novelas_globo).setOnClickListener {
                openNovelaCategoryById(result.globoCatId)
            }
            findViewById<View>(R.id.btn_novelas_international).setOnClickListener {
                openNovelaCategoryById(result.intlCatId)
            }
            findViewById<View>(R.id.btn_novelas_search).setOnClickListener {
                startActivity(Intent(this@MainActivity, SearchActivity::class.java))
            }
        }
    }

    /**
     * Preenche até [count] cartões: entradas de [pref] na ordem dada + séries aleatórias do catálogo.
     */
    fun expandSeriesToCardCount(
        pref: List<SeriesStream>,
        full: List<SeriesStream>,
        count: Int
    ): List<SeriesStream> {
        val used = pref.distinctBy { it.seriesId }.toMutableList()
        if (used.size >= count) return used.take(count)
        for (s in full.shuffled()) {
            if (used.size >= count) break
            if (used.none { it.seriesId == s.seriesId }) used.add(s)
        }
        var j = 0
        while (used.size < count && full.isNotEmpty()) {
            used.add(full[j % full.size])
            j++
        }
        return used.take(count)
    }

    private fun populateAnimeGrid(items: List<SeriesStream>) {
        val poster = listOf(ivAnime1, ivAnime2, ivAnime3, ivAnime4, ivAnime5)
        val titles = listOf(tvAnime1Title, tvAnime2Title, tvAnime3Title, tvAnime4Title, tvAnime5Title)
        val cards = listOf(R.id.card_anime1, R.id.card_anime2, R.id.card_anime3, R.id.card_anime4, R.id.card_anime5)
        items.forEachIndexed { i, item ->
            if (i < poster.size) {
                loadImage(item.cover, poster[i]); titles[i].text = item.name
                findViewById<View>(cards[i]).setOnClickListener { openSeriesDetails(item) }
            }
        }
    }

    /**
     * Fills the highlight cards with up to five movies from the first category containing "2026",
     * or from any non-adult category. The local bannerMovies list does not touch the banner
     * rotation field. Nothing changes when no movie qualifies.
     */
    private fun fetchHighlightsContent() {
        val vodCats = DataHolder.vodCategories
        val adultIds = vodCats.filter { isAdultCategory(it.categoryName) }.map { it.categoryId }
        // Categoria de lançamentos 2026, se existir
        val cat2026 = vodCats.find { CategoryNameUtils.categoryContainsKeyword(it.categoryName, "2026") }
        val bannerMovies = if (cat2026 != null)
            DataHolder.allMovies.filter { it.categoryId == cat2026.categoryId && it.categoryId !in adultIds }.take(5)
        else
            DataHolder.allMovies.filter { it.categoryId !in adultIds }.take(5)
        if (bannerMovies.isNotEmpty()) populateFromVod(bannerMovies)
    }

    fun isAdultCategory(name: String): Boolean =
        CategoryNameUtils.isAdultCategoryName(name)

    /**
     * Images are cached on disk in both original and transformed form, a 25%-size thumbnail shows
     * first, and there is no crossfade. centerCrop fills the view whatever the poster's shape.
     */
    private fun loadImage(url: String?, iv: ImageView): ViewTarget<ImageView, Drawable> =
        Glide.with(this)
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .thumbnail(0.25f)
            .dontAnimate()
            .centerCrop()
            .into(iv)

    private fun preloadSeriesPosters(items: List<SeriesStream>) {
        items.forEach { item ->
            Glide.with(this)
                .load(item.cover)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .preload()
        }
    }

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

    // ─── Funções de carregamento de conteúdo ───

    private fun populateFromVod(items: List<VodStream>) {
        // Only three poster, card and title views exist, so only the first three items are bound.
        val posters = getPosterViews()
        val cards   = getCardViews()
        val titles  = getTitleViews()
        items.forEachIndexed { i, item ->
            if (i < posters.size) {
                val poster = if (i < 3) item.streamIcon
                             else item.backdropPath?.firstOrNull() ?: item.streamIcon
                loadImage(poster, posters[i])
                titles[i].text = item.name
                cards[i].setOnClickListener { openMovieDetails(item) }
            }
        }
    }

    /**
     * Shows one banner movie: the first backdrop if there is one, otherwise the icon. The matching
     * dot grows to 16 dp and the others stay at 8 dp; at density 2 that is 32 px against 16 px. An
     * index beyond the number of dots highlights none.
     */
    private fun updateBannerView(movie: VodStream, index: Int) {
        tvBannerTitle.text = movie.name.uppercase()
        val bannerUrl = movie.backdropPath?.firstOrNull() ?: movie.streamIcon
        loadImage(bannerUrl, ivBanner)
        findViewById<View>(R.id.card_banner).setOnClickListener { openMovieDetails(movie) }
        for (i in 0 until bannerDots.childCount) {
            val dot = bannerDots.getChildAt(i)
            val lp = dot.layoutParams as LinearLayout.LayoutParams
            if (i == index) {
                dot.setBackgroundResource(R.drawable.bg_dot_active)
                lp.width = (16 * resources.displayMetrics.density).toInt()
            } else {
                dot.setBackgroundResource(R.drawable.bg_dot_inactive)
                lp.width = (8 * resources.displayMetrics.density).toInt()
            }
            dot.layoutParams = lp
        }
    }

    /**
     * Resets every text tab to grey at 14 sp, then highlights the selected one in white at 15 sp
     * when it is a TextView. The kids and football containers are not text tabs, so they only get
     * their selected state.
     */
    private fun selectTab(selectedTab: View) {
        val allTabs = listOf(R.id.tab_live, R.id.tab_highlights, R.id.tab_movies, R.id.tab_series, R.id.tab_novelas, R.id.tab_anime)
        allTabs.forEach { id ->
            findViewById<TextView>(id)?.apply {
                setTextColor(0xFFBDBDBD.toInt())
                textSize = 14f
                isSelected = (this.id == selectedTab.id)
            }
        }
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

        // Each tab records itself as the active tab before showing its layout, so onResume and the
        // next start reopen it.
        tabLive.setOnClickListener { rememberActiveTab(R.id.tab_live); scheduleTabLoading("Carregando TV ao vivo…"); try { showTvLayout(); selectTab(tabLive) } finally { hideTabLoading() } }
        tabMovies.setOnClickListener { rememberActiveTab(R.id.tab_movies); showMoviesLayout(); selectTab(tabMovies) }
        tabSeries.setOnClickListener { rememberActiveTab(R.id.tab_series); showSeriesLayout(); selectTab(tabSeries) }
        tabNovelas.setOnClickListener { rememberActiveTab(R.id.tab_novelas); showNovelasLayout(); selectTab(tabNovelas) }
        tabAnime.setOnClickListener { rememberActiveTab(R.id.tab_anime); showAnimeLayout(); selectTab(tabAnime) }

        tabHighlights.setOnClickListener {
            rememberActiveTab(R.id.tab_highlights)
            showGridLayout(); selectTab(tabHighlights); loadNovidades()
        }

        tabKids.setOnClickListener { rememberActiveTab(R.id.tab_kids_container); showKidsLayout(); selectTab(tabKids) }
        // Football opens its own activity and is not recorded as the active tab; the football
        // cache is warmed first.
        tabFutebol.setOnClickListener {
            startFootballCacheOnDemand()
            selectTab(tabFutebol); startActivity(Intent(this, FutebolActivity::class.java))
        }
    }

    /**
     * Shows or hides each tab according to the panel's visibility flags; when
     * DataHolder.tabsVisibility is null, nothing changes. If the active tab ends up hidden, the
     * first tab in sidebar order that is enabled and visible is opened instead.
     */
    internal fun applyTabsVisibility() {


        val vis = DataHolder.tabsVisibility
            ?: return

        val map = listOf(
            "novidades" to R.id.tab_highlights,
            "canais" to R.id.tab_live,
            "filmes" to R.id.tab_movies,
            "series" to R.id.tab_series,
            "novelas" to R.id.tab_novelas,
            "anime" to R.id.tab_anime,
            "kids" to R.id.tab_kids_container,
            "futebol" to R.id.tab_futebol
        )

        for ((key, rid) in map) {
            val v = findViewById<View>(rid) ?: continue
            v.visibility = if (vis.isEnabled(key)) View.VISIBLE else View.GONE
        }

        // Se a aba atualmente marcada ficou escondida, redireciona para a primeira disponível.
        val activeStillVisible = findViewById<View>(activeTabId)?.visibility == View.VISIBLE
        if (!activeStillVisible) {
            // Ordenado conforme a ordem exibida na lateral
            // novidades, canais, filmes, series, novelas, anime, kids, futebol
            val ordered = listOf(
                "novidades" to R.id.tab_highlights,
                "canais" to R.id.tab_live,
                "filmes" to R.id.tab_movies,
                "series" to R.id.tab_series,
                "novelas" to R.id.tab_novelas,
                "anime" to R.id.tab_anime,
                "kids" to R.id.tab_kids_container,
                "futebol" to R.id.tab_futebol
            )
            val target = ordered.firstOrNull { (k, rid) ->
                vis.isEnabled(k) && (findViewById<View>(rid)?.visibility == View.VISIBLE)
            } ?: return

            val rid = target.second
            // For "futebol" the stored tab becomes tab_live, because normalizedMainTab maps the
            // football id to live, while the highlights grid is what gets shown.
            rememberActiveTab(rid)

            when (target.first) {
                "canais" -> showTvLayout()
                "filmes" -> showMoviesLayout()
                "series" -> showSeriesLayout()
                "novidades" -> showGridLayout()
                "futebol" -> showGridLayout()
                "kids" -> showKidsLayout()
                "anime" -> showAnimeLayout()
                "novelas" -> showNovelasLayout()
            }
            if (target.first == "novidades") loadNovidades()
            findViewById<View>(rid)?.let {
                selectTab(it)
                it.requestFocus()
            }
        }
    }


    /**
     * Same mapping approach for the top bar buttons; with no panel data the buttons keep their
     * current visibility.
     */
    internal fun applyMainButtonsVisibility() {
        val vis = DataHolder.mainButtons ?: return
        val map = listOf(
            "clock" to R.id.tv_clock,
            "refresh" to R.id.iv_reload,
            "dns" to R.id.iv_vpn,
            "history" to R.id.iv_history,
            "notification" to R.id.btn_messages,
            "profile" to R.id.iv_profile,
            "settings" to R.id.iv_settings
        )
        for ((key, rid) in map) {
            val v = findViewById<View>(rid) ?: continue
            v.visibility = if (vis.isEnabled(key)) View.VISIBLE else View.GONE
        }
    }


    /**
     * Fills the highlights grid: first the three movie cards, then any section set to manual mode,
     * then the two football cards. The flag blocks re-entrant calls. Because it is reset in
     * finally, the early return when newsSections is null also releases it, though that return
     * skips the football cards.
     */
    internal fun loadNovidades() {

        // ✅ Evita re-entrância
        if (novidadesRequestInFlight) return
        novidadesRequestInFlight = true

        try {

            // 🔥 Atualiza também os destaques
            fetchHighlightsContent()

            val novidades = DataHolder.newsSections ?: return

            val slots = listOf(
                Triple(R.id.poster1, R.id.card1, R.id.tv_title1) to novidades.em_alta,
                Triple(R.id.poster2, R.id.card2, R.id.tv_title2) to novidades.mais_assistidos,
                Triple(R.id.poster3, R.id.card3, R.id.tv_title3) to novidades.mais_popular
            )

            for ((ids, section) in slots) {

                // Only manual sections are applied here; other modes leave the card as
                // fetchHighlightsContent filled it.
                if (section?.mode.equals("manual", true)) {

                    // From a manual section, the active item with an image and the lowest
                    // sort_order is shown. A section with none leaves its card unchanged.
                    val item = section?.items
                        ?.filter { it.active == 1 && !it.image_url.isNullOrBlank() }
                        ?.sortedBy { it.sort_order }
                        ?.firstOrNull()
                        ?: continue

                    val iv = findViewById<ImageView>(ids.first) ?: continue
                    val card = findViewById<View>(ids.second) ?: continue
                    val tv = findViewById<TextView>(ids.third) ?: continue

                    tv.text = item.title?.takeIf { it.isNotBlank() } ?: "Novidades"

                    Glide.with(this)
                        .load(item.image_url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .thumbnail(0.25f)
                        .dontAnimate()
                        .centerCrop()
                        .into(iv)

                    // Manual items carry no target, so the card's click listener is removed and it
                    // stops being clickable.
                    card.setOnClickListener(null)
                    card.isClickable = false
                }
            }

            // ⚽ Card Futebol — atualiza HOJE e AMANHÃ independentemente
            bindFootballMiniCards()

        } finally {
            // ✅ garante que bloqueio não fique preso
            novidadesRequestInFlight = false
        }
    }

    /**
     * Fills the today and tomorrow football cards, reading the in-memory cache first and then the
     * local database. For each day it prefers the first match whose date string equals that day's
     * date in yyyy-MM-dd, and falls back to the first match in the list.
     */
    private fun bindFootballMiniCards() {
        var today = FutMemCache.today
        if (today == null) {
            val s = AppStateDatabase.get(this).getFootballCache("today")
            if (s != null) today = parseJogosJson(s)
        }
        var tomorrow = FutMemCache.tomorrow
        if (tomorrow == null) {
            val s = AppStateDatabase.get(this).getFootballCache("tomorrow")
            if (s != null) tomorrow = parseJogosJson(s)
        }

        // Datas de hoje e amanhã (yyyy-MM-dd)
        val cal = Calendar.getInstance()
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val dateToday = sdf.format(cal.time)
        cal.add(Calendar.DAY_OF_YEAR, 1)
        val dateTomorrow = sdf.format(cal.time)

        // Prefere jogos cuja data é exatamente hoje ou amanhã.
        // Se não houver nenhum jogo na data exata, usa o primeiro jogo da lista.
        val jogoHoje = (today?.filter { it.data?.trim() == dateToday } ?: emptyList()).firstOrNull()
            ?: today?.firstOrNull()
        val jogoAmanha = (tomorrow?.filter { it.data?.trim() == dateTomorrow } ?: emptyList()).firstOrNull()
            ?: tomorrow?.firstOrNull()

        // ── Card HOJE ──────────────────────────────────────────────────────
        bindSingleJogoCard(
            jogo        = jogoHoje,
            ligaView    = findViewById(R.id.tv_fut_hoje_liga),
            ivCasa      = findViewById(R.id.iv_fut_hoje_casa),
            tvCasa      = findViewById(R.id.tv_fut_hoje_casa),
            tvHora      = findViewById(R.id.tv_fut_hoje_hora),
            ivFora      = findViewById(R.id.iv_fut_hoje_fora),
            tvFora      = findViewById(R.id.tv_fut_hoje_fora),
            tvCanal     = findViewById(R.id.tv_fut_hoje_canal),
            defaultLiga = "⚽ HOJE"
        )

        // ── Card AMANHÃ ───────────────────────────────────────────────────
        bindSingleJogoCard(
            jogo        = jogoAmanha,
            ligaView    = findViewById(R.id.tv_fut_amanha_liga),
            ivCasa      = findViewById(R.id.iv_fut_amanha_casa),
            tvCasa      = findViewById(R.id.tv_fut_amanha_casa),
            tvHora      = findViewById(R.id.tv_fut_amanha_hora),
            ivFora      = findViewById(R.id.iv_fut_amanha_fora),
            tvFora      = findViewById(R.id.tv_fut_amanha_fora),
            tvCanal     = findViewById(R.id.tv_fut_amanha_canal),
            defaultLiga = "⚽ AMANHÃ"
        )

        // Se qualquer dos dados ainda estiver em null (nem memória nem banco local),
        // dispara o background cache e agenda uma nova tentativa de bind em 3s.
        if (today == null || tomorrow == null) {
            startFootballCacheOnDemand()
            handler.postDelayed({
                if (!isFinishing && !isDestroyed && activeTabId == R.id.tab_highlights) {
                    bindFootballMiniCards()
                }
            }, 3000)
        }

        // Clicar nos cards de futebol (card4, card5) leva para FutebolActivity
        val goFut = View.OnClickListener {
            startActivity(Intent(this, FutebolActivity::class.java))
        }
        findViewById<View>(R.id.card4)?.setOnClickListener(goFut)
        findViewById<View>(R.id.card5)?.setOnClickListener(goFut)
    }

    /** Preenche um card único com dados de um Jogo ou exibe "Sem jogos". */
    private fun bindSingleJogoCard(
        jogo: Jogo?,
        ligaView: TextView?,
        ivCasa: ImageView?,
        tvCasa: TextView?,
        tvHora: TextView?,
        ivFora: ImageView?,
        tvFora: TextView?,
        tvCanal: TextView?,
        defaultLiga: String
    ) {
        if (jogo == null) {
            ligaView?.text  = defaultLiga
            tvCasa?.text    = "–"
            tvFora?.text    = "–"
            tvHora?.text    = ""
            tvCanal?.text   = "Sem jogos"
            ivCasa?.setImageDrawable(null)
            ivFora?.setImageDrawable(null)
            return
        }

        ligaView?.text = if (jogo.liga.isNullOrBlank()) defaultLiga else "⚽ ${jogo.liga}"
        tvCasa?.text   = jogo.timeCasa ?: ""
        tvFora?.text   = jogo.timeFora ?: ""
        // Keeps the first five characters, so "16:00:00" shows as "16:00".
        tvHora?.text   = jogo.hora?.take(5) ?: ""
        tvCanal?.text  = if (jogo.canal.isNullOrBlank()) "Canal não informado" else "📺 ${jogo.canal}"

        ivCasa?.let { loadFutLogo(jogo.logoCasa, it) }
        ivFora?.let { loadFutLogo(jogo.logoFora, it) }
    }

    private fun loadFutLogo(url: String?, iv: ImageView) {
        // An empty or missing logo URL clears the image rather than keeping a previous team's
        // logo.
        if (url.isNullOrEmpty()) { iv.setImageDrawable(null); return }
        Glide.with(this)
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .override(48, 48)
            .dontAnimate()
            .into(iv)
    }

    /**
     * Malformed JSON, a missing list and an empty list all give null, so callers treat an empty
     * cached list the same as no cache.
     */
    private fun parseJogosJson(json: String): List<Jogo>? = try {
        Gson().fromJson(json, FutebolResponse::class.java)?.jogos?.takeIf { it.isNotEmpty() }
    } catch (e: Exception) { null }

    /**
     * Both lists are shared by the loaders, search, caching and playback. categories starts with
     * three fixed local entries whenever it is rebuilt.
     */
    private var categories: MutableList<Category> = mutableListOf()
    private var allChannels: MutableList<LiveStream> = mutableListOf()

    /**
     * Requests live categories and streams from the repository, skipping either one when it is
     * already in flight or already loaded. A size of 3 or less means only the fixed entries are
     * present.
     */
    private fun loadCategoriesAndChannels() {
        // Only one request per list at a time.
        if (!liveCategoriesRequestInFlight && categories.size <= 3) {
            liveCategoriesRequestInFlight = true
            repository.loadLiveCategories(dns, user, pass) { result ->
                categories.clear()
                categories.add(Category("-2", "Pesquisar"))
                categories.add(Category("-1", "Favoritos"))
                categories.add(Category("0", "Todos os Canais"))
                // The categories are rebuilt in the repository callback, and the adapter is
                // rebound on the main thread.
                categories.addAll(CategoryPreferencesManager.apply(this, CategoryPreferencesManager.TYPE_LIVE, result))
                runOnUiThread {
                    liveCategoriesRequestInFlight = false
                    bindCategoryRecyclerAdapter()
                }
            }
        }

        if (!liveStreamsRequestInFlight && allChannels.isEmpty()) {
            liveStreamsRequestInFlight = true
            repository.loadLiveStreams(dns, user, pass) { result ->
                allChannels.clear()
                allChannels.addAll(result)
                buildChannelCacheAsync()
                runOnUiThread {
                    // A pending intent channel wins; otherwise the first stream autoplays, and
                    // only on the live tab.
                    if (!openPendingFootballChannelIfNeeded() && activeTabId == R.id.tab_live) {
                        allChannels.firstOrNull()?.let { playChannel(it) }
                    }
                    liveStreamsRequestInFlight = false
                    revealMainContent()
                }
            }
        } else {
            // When streams are already loaded or loading, the content is revealed at once rather
            // than waiting.
            revealMainContent()
        }
    }


    /**
     * Opens the channel requested through the intent, returning true only when it did. It returns
     * false when nothing is pending, when channels are not loaded or when the id is not found; in
     * those cases the pending ids are kept for a later attempt.
     */
    private fun openPendingFootballChannelIfNeeded(): Boolean {
        val targetId = pendingOpenChannelId
        if (targetId <= 0 || allChannels.isEmpty()) return false

        val channel = allChannels.firstOrNull { it.streamId == targetId } ?: return false

        // Pending category first, then the channel's own category, then "all channels".
        val preferredCategory = pendingOpenCategoryId
            ?.takeIf { keepIdValid(it) }
            ?: channel.categoryId?.takeIf { keepIdValid(it) }
            ?: "0"

        val categoryName = categories.firstOrNull { it.categoryId == preferredCategory }?.categoryName
            ?: "Todos os Canais"
        rememberActiveTab(R.id.tab_live)
        showTvLayout()

        selectTab(findViewById(R.id.tab_live))
        tvSelectedCategory.text = categoryName
        updateChannelList(preferredCategory)
        playChannel(channel)

        // After layout, the list scrolls to the channel's position within its category, taken from
        // the cache or by filtering allChannels.
        rvChannels.post {
            val index = (rvChannels.adapter as? ChannelAdapter)
                ?.let { adapter ->
                    val currentList = channelsByCategory[preferredCategory] ?: allChannels.filter { it.categoryId == preferredCategory }
                    currentList.indexOfFirst { it.streamId == targetId }
                } ?: -1
            if (index >= 0) rvChannels.scrollToPosition(index)
            rvChannels.requestFocus()
        }

        // The request is consumed only on success, so the same intent never reopens the channel.
        pendingOpenChannelId = -1
        pendingOpenCategoryId = null
        return true
    }

    private fun revealMainContent() {
        val root = findViewById<View?>(R.id.main_root) ?: return
        // Idempotent: once the root is fully opaque, later calls do nothing.
        if (root.alpha >= 1f) return
        root.alpha = 1f
    }

    private fun startClockUpdates() {
        handler.post(object : Runnable {
            override fun run() {
                val clock = findViewById<TextView?>(R.id.tv_clock)
                clock?.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
                // Ticks every 10 s, so the shown minute can lag the real time by up to 10 s.
                handler.postDelayed(this, 10_000)
            }
        })
    }

    /**
     * Shows receive throughput every 3 s from TrafficStats' total received bytes, which counts
     * traffic on the whole device, not only this app. For example, 3,000,000 bytes in 3 s give
     * 3,000,000 × 8 / 1024 / 3 ≈ 7812 kbps, shown as "7.8 Mbps". A zero or negative difference
     * shows an empty text, and the 1 ms minimum keeps the division away from zero.
     */
    private fun startSpeedUpdates() {
        lastTotalRxBytes = TrafficStats.getTotalRxBytes()
        lastTime = System.currentTimeMillis()
        handler.postDelayed(object : Runnable {
            override fun run() {
                val currentRxBytes = TrafficStats.getTotalRxBytes()
                val currentTime = System.currentTimeMillis()
                val bytesDiff = currentRxBytes - lastTotalRxBytes
                val timeDiffSec = ((currentTime - lastTime).coerceAtLeast(1L)) / 1000.0
                val kbps = (bytesDiff * 8.0 / 1024.0) / timeDiffSec
                val speedText = when {
                    kbps >= 1000 -> String.format("%.1f Mbps", kbps / 1000)
                    kbps > 0 -> String.format("%.0f Kbps", kbps)
                    else -> ""
                }
                findViewById<TextView?>(R.id.tv_loading_speed)?.text = speedText
                lastTotalRxBytes = currentRxBytes
                lastTime = currentTime
                handler.postDelayed(this, 3000)
            }
        }, 3000)
    }

    /**
     * Extras carry what the details screen needs for this movie without another lookup.
     */
    private fun openMovieDetails(item: VodStream) {
        startActivity(Intent(this, MovieDetailsActivity::class.java).apply {
            putExtra("STREAM_ID", item.streamId)
            putExtra("MOVIE_NAME", item.name)
            putExtra("STREAM_ICON", item.streamIcon)
            putExtra("CONTAINER", item.containerExtension)
            putExtra("CATEGORY_ID", item.categoryId)
        })
    }

    private fun openSeriesDetails(item: SeriesStream) {
        startActivity(Intent(this, SeriesDetailsActivity::class.java).apply {
            putExtra("SERIES_ID", item.seriesId)
            putExtra("SERIES_NAME", item.name)
            putExtra("SERIES_COVER", item.cover)
            putExtra("CATEGORY_ID", item.categoryId)
        })
    }

    private fun showGlobalMessage() {
        // Priority: 1. GlobalNotice, 2. plain globalMessage
        val notice = DataHolder.globalNotice
        if (notice != null && notice.isActive) {
            GlobalNoticeHelper.showIfActive(this, true)
            notificationBadge.visibility = View.GONE
            return
        }

        // Fallback to the plain message
        val msg = DataHolder.globalMessage
        if (msg.isNullOrBlank()) {
            Toast.makeText(this, "Nenhuma mensagem nova", Toast.LENGTH_SHORT).show()
            notificationBadge.visibility = View.GONE
            return
        }

        val dialogView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_message, null)
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
            .setView(dialogView)
            .create()

        val tvMessage = dialogView.findViewById<TextView>(R.id.tv_dialog_message)
        tvMessage.text = try {
            val normalized = msg.trim()
            // The message is rendered as HTML only when it contains both '<' and '>'; if parsing
            // throws, the trimmed plain text is shown instead.
            if (normalized.contains('<') && normalized.contains('>')) {
                Html.fromHtml(normalized, Html.FROM_HTML_MODE_LEGACY)
            } else {
                normalized
            }
        } catch (e: Exception) {
            msg.trim()
        }

        val btnClose = dialogView.findViewById<Button>(R.id.btn_dialog_close)
        btnClose.setOnClickListener { dialog.dismiss() }

        dialog.show()
        ImmersiveUiHelper.applyDialog(dialog)
        btnClose.requestFocus()

        // Opening the message counts as reading it, so the badge is hidden until
        // checkNotifications finds a notice again.
        notificationBadge.visibility = View.GONE
    }

    private fun showProfileDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.layout_profile_dialog, null)
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
            .setView(dialogView)
            .create()

        val tvUser = dialogView.findViewById<TextView>(R.id.tv_profile_user)
        // The profile shows the stored user name and the same device identifier the panel requests
        // use.
        tvUser.text = user

        val tvMac = dialogView.findViewById<TextView>(R.id.tv_profile_mac)
        tvMac.text = getMacAddress(this)

        val btnLogout = dialogView.findViewById<Button>(R.id.btn_logout)
        btnLogout.setOnClickListener {
            dialog.dismiss()
            logout()
        }

        val btnClose = dialogView.findViewById<Button>(R.id.btn_close_profile)
        btnClose.setOnClickListener { dialog.dismiss() }

        dialog.show()
        ImmersiveUiHelper.applyDialog(dialog)
        btnLogout.requestFocus()
    }

    /**
     * Tears down the session: the player is released, then the repository cache, dns choice,
     * showcase cards, favourites, history and stored credentials are cleared. LoginActivity then
     * starts as a new task with the back stack cleared, so back cannot return here.
     */
    private fun logout() {
        SharedPlayerManager.release()
        UnitVApp.instance.repository.clearLocalSessionCache(this)
        UnitVApp.instance.dnsManager.clear()
        ShowcaseDatabase.get(this).clearAll()
        FavoriteManager.clearAll(this)
        HistoryManager.clearAllSessionData(this)
        
        val prefs = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE)
        prefs.edit().clear().apply()
        
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /**
     * Reads the expiry date and trial flag from AppStateDatabase. The badge is hidden when no
     * expiry date is stored. Trial is "1" or "true" in any case, giving text such as "Conta de
     * teste • Vencimento: " followed by the stored date string as is.
     */
    fun bindAccountExpiryBadge() {
        val db = AppStateDatabase.get(this)
        val expiryText = db.getMeta("expiry_date").orEmpty().trim()
        val trialText = db.getMeta("is_trial").orEmpty().trim()
        val isTrial = trialText == "1" || trialText.equals("true", ignoreCase = true)
        if (expiryText.isEmpty()) {
            tvAccountExpiryTop.visibility = View.GONE
            return
        }

        val prefix = if (isTrial) "Conta de teste • " else ""
        tvAccountExpiryTop.visibility = View.VISIBLE
        tvAccountExpiryTop.text = prefix + "Vencimento: " + expiryText
    }

    /**
     * Tries four date patterns with lenient parsing off, returning the first that parses, then
     * falls back to a numeric timestamp. For example, "1700000000" matches no pattern, is below
     * 20,000,000,000 and becomes 1,700,000,000,000 ms. Text that is neither a date nor a number
     * gives null.
     */
    fun parseAccountExpiryDate(value: String): Date? {
        val formats = listOf(
            "dd/MM/yyyy",
            "yyyy-MM-dd",
            "dd-MM-yyyy",
            "yyyy/MM/dd"
        )
        for (pattern in formats) {
            try {
                val sdf = SimpleDateFormat(pattern, Locale.getDefault())
                sdf.isLenient = false
                return sdf.parse(value)
            } catch (_: Exception) {}
        }
        return try {
            val timestamp = value.toLong()
            // Small values are epoch seconds, larger ones are already milliseconds.
            val millis = if (timestamp < 20_000_000_000L) timestamp * 1000 else timestamp
            Date(millis)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Runs once per activity instance. Four startup jobs are staggered at 900, 1400, 2600 and 4200
     * ms so they do not compete with the first frames, and each checks again that the activity is
     * still alive when it fires.
     */
    private fun scheduleDeferredStartupTasks() {
        if (deferredStartupScheduled || isFinishing || isDestroyed) return
        deferredStartupScheduled = true

        handler.postDelayed({
            if (!isFinishing && !isDestroyed) {
                checkNotifications()
                startSpeedUpdates()
            }
        }, 900)

        handler.postDelayed({
            if (!isFinishing && !isDestroyed) refreshPanelConfigOnce(showNotices = true)
        }, 1400)

        handler.postDelayed({
            if (!isFinishing && !isDestroyed) autoReconnectVpnIfNeeded()
        }, 2600)

        handler.postDelayed({
            if (!isFinishing && !isDestroyed) startPanelFastSync()
        }, 4200)
    }

    /**
     * One panel config request, identified by the device MAC; a second call while one is in flight
     * is ignored. The purchase-key request's result is not used here. Back on the main thread,
     * tabs, buttons, branding, notices and the badge are re-applied, and global and expiry notices
     * are shown only when showNotices is set.
     */
    private fun refreshPanelConfigOnce(showNotices: Boolean) {
        if (panelConfigRequestInFlight) return
        panelConfigRequestInFlight = true
        val mac = getMacAddress(this)
        repository.getPanelConfig(mac) { _ ->
            repository.fetchPurchaseKey(applicationContext, mac) { _ -> }
            runOnUiThread {
                panelConfigRequestInFlight = false
                applyTabsVisibility()
                applyMainButtonsVisibility()
                applyBranding()
                checkNotifications()
                bindAccountExpiryBadge()
                if (showNotices) {
                    GlobalNoticeHelper.showIfActive(this)
                    ExpiryNoticeHelper.showIfNeeded(this)
                }
                // Highlights may include panel-managed sections, so they are refilled when that
                // tab is open.
                if (activeTabId == R.id.tab_highlights) {
                    loadNovidades()
                }
            }
        }
    }

    /**
     * Starts the football preload once per activity on the IO dispatcher. runCatching swallows a
     * failure, and since the flag stays set, no retry happens in this instance.
     */
    private fun startFootballCacheOnDemand() {
        if (footballCacheStarted) return
        footballCacheStarted = true
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching { FootballCacheManager.preload(this@MainActivity) }
        }
    }

    /**
     * Polls the panel config every 5 s, starting 5 s after this call. The poll reposts itself
     * whether or not a response arrived, and only onPause stops it. Each response re-applies tab
     * and button visibility and the expiry badge on the main thread.
     */
    private fun startPanelFastSync() {
        if (panelFastSyncStarted) return
        panelFastSyncStarted = true
        val mac = getMacAddress(this)

        // Reconsulta a configuração do painel a cada 5 segundos.
        panelRefreshRunnable?.let { handler.removeCallbacks(it) }
        panelRefreshRunnable = object : Runnable {
            override fun run() {
                repository.getPanelConfig(mac) { _ ->
                    runOnUiThread {
                        applyTabsVisibility()
                        applyMainButtonsVisibility()
                        bindAccountExpiryBadge()
                    }
                }
                handler.postDelayed(this, 5000)
            }
        }
        handler.postDelayed(panelRefreshRunnable!!, 5000)
    }

    /**
     * Applies the wallpaper (with bg_main as fallback), the logo and the app name through
     * BrandingHelper; it is called again after every panel config response.
     */
    internal fun applyBranding() {
        BrandingHelper.applyWallpaper(
            this,
            findViewById(R.id.main_bg),
            R.drawable.bg_main
        )

        BrandingHelper.applyLogo(
            this,
            findViewById(R.id.iv_logo_top)
        )

        BrandingHelper.applyAppName(
            findViewById<TextView>(R.id.tv_app_name_top)
        )
    }

    private fun showStartupOverlay() {
        val overlay = findViewById<View>(R.id.main_startup_overlay) ?: return
        overlay.visibility = View.VISIBLE
        overlay.alpha = 1f

        BrandingHelper.applyWallpaper(this, findViewById(R.id.main_startup_bg), R.drawable.bg_main)
        BrandingHelper.applyLogo(this, findViewById(R.id.main_startup_logo), R.drawable.uni_logo)

        // The overlay label is the launcher's STARTUP_LABEL extra when it is not blank, otherwise
        // the device MAC.
        val label = intent.getStringExtra("STARTUP_LABEL")
            ?.takeIf { it.isNotBlank() }
            ?: getMacAddress(this)
        findViewById<TextView?>(R.id.main_startup_label)?.text = label
    }

    private fun hideStartupOverlay() {
        val overlay = findViewById<View>(R.id.main_startup_overlay) ?: return
        if (overlay.visibility != View.VISIBLE) return
        // Fades out over 180 ms, then hides the overlay and restores its alpha, so a later show
        // starts fully opaque.
        overlay.animate()
            .alpha(0f)
            .setDuration(180)
            .withEndAction {
                overlay.visibility = View.GONE
                overlay.alpha = 1f
            }
            .start()
    }

    /**
     * PIN dialog that cannot be dismissed by back or an outside tap, only by its buttons.
     * onSuccess runs after the dialog is dismissed, so any screen it opens is not covered by the
     * dialog.
     */
    private fun showParentalLockDialog(onSuccess: () -> Unit) {
        val view = LayoutInflater.from(this).inflate(R.layout.layout_parental_control, null)
        val dialog = AlertDialog.Builder(this).setView(view).setCancelable(false).create()
        val pins = listOf(
            view.findViewById<EditText>(R.id.pin_1),
            view.findViewById<EditText>(R.id.pin_2),
            view.findViewById<EditText>(R.id.pin_3),
            view.findViewById<EditText>(R.id.pin_4)
        )

        pins.forEachIndexed { index, et ->
            et.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Typing one character moves focus to the next box; the fourth box does not
                    // advance.
                    if (s?.length == 1 && index < pins.size - 1) pins[index + 1].requestFocus()
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun afterTextChanged(s: Editable?) {}
            })
        }

        view.findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            val inputPin = pins.joinToString("") { it.text.toString() }
            // The four digits are joined in order and compared with the ADULT_PASS string in
            // APP_PREFS. A mismatch clears all boxes and returns focus to the first.
            val savedPin = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE).getString("ADULT_PASS", "0000")
            if (inputPin == savedPin) {
                dialog.dismiss()
                onSuccess()
            } else {
                Toast.makeText(this, "Senha incorreta", Toast.LENGTH_SHORT).show()
                pins.forEach { it.text.clear() }
                pins[0].requestFocus()
            }
        }

        view.findViewById<Button>(R.id.btn_cancel).setOnClickListener { dialog.dismiss() }
        dialog.show()
        ImmersiveUiHelper.applyDialog(dialog)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) return
        if (!RuntimeLicenseGuard.check(this)) return

        setIntent(intent)
        // EXTRA_OPEN_CHANNEL_ID is read first, with PLAY_CHANNEL_ID as its default, so either
        // extra can request a channel.
        pendingOpenChannelId = intent.getIntExtra(
            EXTRA_OPEN_CHANNEL_ID,
            intent.getIntExtra("PLAY_CHANNEL_ID", -1)
        )
        pendingOpenCategoryId = intent.getStringExtra(EXTRA_OPEN_CATEGORY_ID)
        val openedFootball = openPendingFootballChannelIfNeeded()
        if (openedFootball) return

        // If the pending path did not open it, for example because the channel is not in
        // allChannels, PLAY_CHANNEL_ID is looked up directly. Nothing happens when it is not found
        // either.
        val channelId = intent.getIntExtra("PLAY_CHANNEL_ID", -1)
        if (channelId != -1) {
            val channel = allChannels.find { it.streamId == channelId }
            if (channel != null) {
                rememberActiveTab(R.id.tab_live)
                showTvLayout()
                selectTab(findViewById(R.id.tab_live))
                playChannel(channel)
            }
        }
    }

    /**
     * Reconnects only when the VPN and auto-reconnect are both enabled and no connection exists.
     * The profile is loaded on a background thread, which waits 1.5 s before starting the VPN on
     * the main thread.
     */
    private fun autoReconnectVpnIfNeeded() {
        if (!DnsVpnPreferences.isVpnEnabled(this)) return
        if (!DnsVpnPreferences.isAutoReconnect(this)) return
        if (DnsVpnController.isConnected()) return

        Thread {
            val profile = DnsVpnPreferences.loadProfile(this)
            Thread.sleep(1500)
            runOnUiThread {
                DnsVpnController.startVpnBackground(this, profile)
            }
        }.start()
    }

    @Deprecated("Kept for VPN permission result compatibility")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles only the VPN permission request code. A grant lets the controller continue; a
        // refusal resets the icon to the disconnected look and shows a toast.
        if (requestCode == VPN_REQ_CODE) {
            if (resultCode == RESULT_OK) {
                DnsVpnController.onPermissionGranted(this)
            } else {
                updateVpnButtonTint(DnsVpnController.Status.DISCONNECTED)
                Toast.makeText(this, "Permissão VPN negada", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun updateVpnButtonTint(status: DnsVpnController.Status) {
        val ivVpn = findViewById<ImageView?>(R.id.iv_vpn) ?: return

        ivVpn.clearColorFilter()
        // Connected is full size and opacity, connecting is slightly enlarged, and disconnected is
        // slightly faded. Any other status keeps the current values.
        ivVpn.alpha = when (status) {
            DnsVpnController.Status.CONNECTED -> 1f
            DnsVpnController.Status.CONNECTING -> 0.95f
            DnsVpnController.Status.DISCONNECTED -> 0.92f
            else -> ivVpn.alpha
        }

        ivVpn.scaleX = when (status) {
            DnsVpnController.Status.CONNECTED -> 1f
            DnsVpnController.Status.CONNECTING -> 1.05f
            DnsVpnController.Status.DISCONNECTED -> 1f
            else -> ivVpn.scaleX
        }
        ivVpn.scaleY = when (status) {
            DnsVpnController.Status.CONNECTED -> 1f
            DnsVpnController.Status.CONNECTING -> 1.05f
            DnsVpnController.Status.DISCONNECTED -> 1f
            else -> ivVpn.scaleY
        }
    }

    // ── Modal VPN DNS (3 perfis) ───────────────────────────────────────────
    @SuppressLint("SetTextI18n")
    private fun showVpnModal() {
        val view = LayoutInflater.from(this).inflate(R.layout.layout_vpn_modal, null)

        // 90% da largura da tela (tablet-friendly), max 480dp
        val metrics = resources.displayMetrics
        val screenW = metrics.widthPixels
        // Screens at least 600 dp wide get a fixed 480 dp modal. For example, 1920 px at density
        // 1.5 crosses the 900 px threshold and gets 720 px, while a 1080 px screen at density 3
        // stays under 1800 px and gets 0.9 × 1080 = 972 px.
        val modalW  = if (screenW >= (600 * metrics.density).toInt()) {
            (480 * metrics.density).toInt()   // tablet: max 480dp
        } else {
            (screenW * 0.90f).toInt()          // TV/celular: 90%
        }

        val dialog = AlertDialog.Builder(
            this,
            android.R.style.Theme_Translucent_NoTitleBar_Fullscreen
        ).setView(view).create()
        dialog.window?.apply {
            setLayout(
                modalW,                              // fixo, nunca maior que 90% da tela
                android.view.WindowManager.LayoutParams.WRAP_CONTENT
            )
            setGravity(Gravity.CENTER)
        }

        val tvFeedback    = view.findViewById<TextView>(R.id.tv_vpn_feedback)
        val switchAutoRecon = view.findViewById<SwitchCompat>(R.id.switch_auto_reconnect)
        val btnClose      = view.findViewById<Button>(R.id.btn_vpn_close)

        val btnDefault    = view.findViewById<TextView>(R.id.btn_profile_default)
        val btnCloudflare = view.findViewById<TextView>(R.id.btn_profile_cloudflare)
        val btnOpendns    = view.findViewById<TextView>(R.id.btn_profile_opendns)

        val allProfileBtns = listOf(btnDefault, btnCloudflare, btnOpendns)

        // Perfil selecionado (persistido)
        var selectedProfile = DnsVpnPreferences.loadProfile(this)

        fun highlightProfile(idx: Int) {
            allProfileBtns.forEachIndexed { i, btn ->
                btn.setBackgroundResource(
                    if (i == idx) R.drawable.bg_vpn_profile_btn_selected
                    else          R.drawable.bg_vpn_profile_btn
                )
                btn.setTextColor(
                    if (i == idx) 0xFFFFFFFF.toInt()
                    else          Color.parseColor("#BDBDBD")
                )
            }
        }

        // The profile is saved before the VPN is started, so the saved choice is kept even if
        // connecting fails; the feedback line shows connecting in amber.
        fun connectProfile(profile: DnsVpnProfile, idx: Int) {
            selectedProfile = profile
            DnsVpnPreferences.saveProfile(this, selectedProfile)
            highlightProfile(idx)
            tvFeedback.visibility = View.VISIBLE
            tvFeedback.setTextColor(Color.parseColor("#FFC107"))
            tvFeedback.text = "Conectando ${profile.name}..."
            DnsVpnController.startVpn(this, selectedProfile)
        }

        // Sincroniza UI com estado atual
        switchAutoRecon.isChecked = DnsVpnPreferences.isAutoReconnect(this)

        // Marca perfil salvo na UI
        val savedIdx = DnsVpnProfile.ALL.indexOfFirst { it.name == selectedProfile.name }
        // A saved profile name that is not among the known profiles highlights the first button.
        highlightProfile(savedIdx.coerceAtLeast(0))

        // Atualiza o feedback conforme o estado da VPN
        val modalObserver: (DnsVpnStatus) -> Unit = { status ->
            when (status) {
                DnsVpnStatus.CONNECTED -> {
                    tvFeedback.visibility = View.VISIBLE
                    tvFeedback.setTextColor(Color.parseColor("#4CAF50"))
                    tvFeedback.text = "✓ VPN DNS ativa (${selectedProfile.name})"
                }
                DnsVpnStatus.DISCONNECTED -> {
                    tvFeedback.visibility = View.GONE
                }
                else -> { /* CONNECTING só mostra após tap */ }
            }
        }

        DnsVpnController.addObserver(modalObserver)
        // Invoked once with the current status so the feedback line is right as soon as the modal
        // opens; the dismiss listener removes the observer so it does not outlive the dialog.
        modalObserver(DnsVpnController.getStatus())

        // ── Botões de perfil ───────────────────────────────────────────────
        btnDefault.setOnClickListener    { connectProfile(DnsVpnProfile.DEFAULT,    0) }
        btnCloudflare.setOnClickListener { connectProfile(DnsVpnProfile.CLOUDFLARE, 1) }
        btnOpendns.setOnClickListener    { connectProfile(DnsVpnProfile.OPENDNS,    2) }

        // ── Toggle auto-reconectar ─────────────────────────────────────────
        switchAutoRecon.setOnCheckedChangeListener { _, checked ->
            DnsVpnPreferences.setAutoReconnect(this, checked)
        }

        // ── Fechar ────────────────────────────────────────────────────────
        btnClose.setOnClickListener { dialog.dismiss() }

        dialog.setOnDismissListener { DnsVpnController.removeObserver(modalObserver) }
        dialog.show()
        ImmersiveUiHelper.applyDialog(dialog)
        btnDefault.requestFocus()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Reaplica o modo imersivo ao recuperar o foco
            ImmersiveUiHelper.reapply(this)
        }
    }


    companion object {
        /**
         * Public extra keys that other screens put on the intent to ask this activity to open a
         * channel and, optionally, a category.
         */
        const val EXTRA_OPEN_CHANNEL_ID = "extra_open_channel_id"
        const val EXTRA_OPEN_CATEGORY_ID = "extra_open_category_id"
        private const val PREF_MAIN_UI = "MAIN_UI_PREFS"
        private const val KEY_ACTIVE_TAB = "active_tab_id"
        /**
         * Delay before the tab loading overlay appears; shorter work finishes without showing it.
         */
        private const val TAB_LOADING_DELAY_MS = 320L

        const val TYPE_LIVES = "lives"
        const val TYPE_MOVIES = "movies"
        const val TYPE_SERIES = "series"

        /**
         * Request code matched in onActivityResult for the VPN permission prompt.
         */
        private const val VPN_REQ_CODE = 7412

        /**
         * Returns an uppercase colon-separated identifier. It is the hardware address of wlan0 or
         * eth0 when one is readable and differs from the fixed fallback string. Otherwise it is
         * derived from ANDROID_ID, and failing that it is the fixed string returned at the end.
         * Errors in either attempt are swallowed so the next step runs.
         */
        fun getMacAddress(context: Context): String {
            // Tenta obter o MAC real de wlan0 ou eth0
            try {
                val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
                for (intf in interfaces) {
                    if (intf.name.equals("wlan0", ignoreCase = true) || intf.name.equals("eth0", ignoreCase = true)) {
                        val mac = intf.hardwareAddress ?: continue
                        val res = StringBuilder()
                        for (b in mac) {
                            // Java's formatter writes a negative Byte with %02X as its unsigned
                            // value, so -1 becomes "FF", and the trailing colon is removed
                            // afterwards.
                            res.append(String.format("%02X:", b))
                        }
                        if (res.isNotEmpty()) res.deleteCharAt(res.length - 1)
                        val result = res.toString().uppercase()
                        if (result != "02:00:00:00:00:00" && result.isNotEmpty()) return result
                    }
                }
            } catch (e: Exception) {}
            
            // Sem MAC real: gera um MAC a partir do ANDROID_ID
            try {
                val androidId = android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
                if (!androidId.isNullOrEmpty()) {
                    // Only hex characters are kept, padded with '0' to 12 and cut to the last 12.
                    // For example, "0123456789abcdef" becomes "45:67:89:AB:CD:EF", and "1a2b3c"
                    // becomes "1A:2B:3C:00:00:00".
                    val cleaned = androidId.replace(Regex("[^A-Fa-f0-9]"), "").padEnd(12, '0').takeLast(12)
                    return cleaned.uppercase().chunked(2).joinToString(":")
                }
            } catch (e: Exception) {}
            
            // The same constant the interface loop rejects, returned when neither source produced
            // an identifier.
            return "02:00:00:00:00:00"
        }
    }

    // ── Dados do slot da vitrine ──────────────────────────────────────────
    private data class ShowcaseSlot(
        val cardId: Int,
        val imageId: Int,
        val titleId: Int,
        val cards: List<ShowcaseDatabase.ShowcaseCard>,
        val contentType: String,
        val offset: Int
    )
}
