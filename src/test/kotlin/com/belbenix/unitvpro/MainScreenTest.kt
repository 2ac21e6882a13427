/*
 * Robolectric tests drive MainActivity at a fixed landscape TV size: each one builds the activity
 * through open, which replays the post-check setup by reflection, then clicks views and checks
 * what they show. Shared state lives in singletons such as DataHolder and the caches, which reset
 * clears in part before every test, and every MockWebServer created is collected in servers and
 * shut down in tearDown. Requests are answered by their action query parameter, and paths records
 * each URL path asked for so tests can check order. Simulated time moves only through idle, which
 * runs the paused main looper, while waitFor polls real time for work done on background threads.
 */
package com.belbenix.unitvpro

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import java.net.InetAddress
import java.net.URI
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Base64
import java.util.Calendar
import java.util.Date
import java.util.Locale
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Jobs 8–17: the Main screen. Its onCreate stops at RuntimeLicenseGuard.check (the guard sends the user
 * to Login, as it must); each test then runs the setup onCreate would run after the check, in its order,
 * with a small catalogue in DataHolder and a MockWebServer as the Xtream server (and, where a job talks
 * to the panel, one on the panel address that assets/data.json gives).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class MainScreenTest {
    /**
     * A getter, so each use reads the current test's Application instead of one captured when the
     * instance was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every server made by server() is added here so tearDown can shut it down, panel ones
     * included.
     */
    private val servers = mutableListOf<MockWebServer>()
    /**
     * Null until open builds an activity; tearDown takes it through pause, stop and destroy only
     * when it is set.
     */
    private var ctl: ActivityController<MainActivity>? = null
    /**
     * Base URL of the per-test Xtream server with no trailing slash; open saves it as the DNS
     * pref, and job14 replaces it before calling open.
     */
    private lateinit var dns: String
    /**
     * Seconds since the epoch, taken once per test instance; the EPG times are built around it so
     * the first listing is half over.
     */
    private val now = System.currentTimeMillis() / 1000

    /**
     * Three categories; the tests expect the third, by its name, to be left out of the
     * all-channels list and to be guarded by a PIN.
     */
    private val liveCats = listOf(Category("10", "Esportes"), Category("20", "Notícias"), Category("30", "Adultos XXX"))
    /**
     * ESPN HD and ESPN FHD share a name stem and a category, and the tests expect them merged into
     * one ESPN row with two quality variants.
     */
    private val live = listOf(
        LiveStream("ESPN HD", 101, null, categoryId = "10"), LiveStream("ESPN FHD", 102, null, categoryId = "10"),
        LiveStream("SporTV", 103, null, categoryId = "10"), LiveStream("NewsTV", 201, null, categoryId = "20"),
        LiveStream("Hot XXX", 301, null, categoryId = "30")
    )
    /**
     * EPG titles are sent Base64-encoded, so the test encodes plain text that the app has to
     * decode back.
     */
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
    /**
     * A getter, so the body is rebuilt on each reply; with now = 10000, Jornal runs 8200–11800 and
     * Novela runs 11800–15400, which makes Jornal current at 50% and Novela next.
     */
    private val epg get() = """{"epg_listings":[
        {"title":"${b64("Jornal")}","start_timestamp":${now - 1800},"stop_timestamp":${now + 1800}},
        {"title":"${b64("Novela")}","start_timestamp":${now + 1800},"stop_timestamp":${now + 5400}}]}"""

    /**
     * A copy-on-write list, because the dispatcher appends from MockWebServer threads while the
     * test reads it on its own thread.
     */
    private val paths = java.util.concurrent.CopyOnWriteArrayList<String>()

    /**
     * A server answering each `action` (the panel's or Xtream's) with the body given for it, and each
     * live `.m3u8` with a playlist of one segment; it notes the paths asked for.
     */
    private fun server(port: Int = 0, replies: () -> Map<String, String>) = MockWebServer().also { s ->
        s.dispatcher = object : Dispatcher() {
            // Runs on a server thread for each request; replies() is called per request, so a
            // reassigned captured var (job08's config) shows up on the next poll.
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Each path is logged before it is answered, so the order of entries follows the
                // order of arrival.
                val path = request.requestUrl!!.encodedPath.also { paths += it }
                // A .m3u8 path gets a one-segment playlist whose segment is the file stem plus
                // _0.ts (for example, /live/u/p/101.m3u8 lists 101_0.ts, resolved next to the
                // playlist); any other request is answered by its action, with [] when the action
                // is missing or has no entry.
                return MockResponse().setBody(if (path.endsWith(".m3u8"))
                    "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\n${path.substringAfterLast('/').removeSuffix(".m3u8")}_0.ts\n"
                    else replies()[request.requestUrl?.queryParameter("action")] ?: "[]")
            }
        }
        // Binds to loopback explicitly; port 0 lets the OS choose a free port.
        s.start(InetAddress.getByName("127.0.0.1"), port)
        // Added only after a successful start, so tearDown never shuts down a server that failed
        // to bind.
        servers += s
    }

    /** The panel stand-in listens where the app's panel address (assets/data.json) points. */
    private fun panel(replies: () -> Map<String, String>): MockWebServer {
        // Retries the bind for up to 90 s, sleeping 500 ms between tries.
        val end = System.currentTimeMillis() + 90_000 // waits while something else (stubs/start) holds the port
        // The port comes from the panel URL the app reads; only a BindException is retried, and
        // any other exception escapes at once.
        while (true) try { return server(URI(PanelRuntimeConfig.panelUrl(app)).port, replies) } catch (e: java.net.BindException) {
            if (System.currentTimeMillis() > end) throw e else Thread.sleep(500)
        }
    }

    /**
     * Clears singleton state so one test's panel config, notice or cache does not leak into the
     * next, then starts a fresh Xtream server that answers only get_short_epg.
     */
    @Before fun reset() {
        EpgManager.clearCache(); GlobalNoticeHelper.reset(); FutMemCache.clear()
        DataHolder.tabsVisibility = null; DataHolder.mainButtons = null; DataHolder.globalNotice = null
        DataHolder.globalMessage = null; DataHolder.newsSections = null; DataHolder.appName = null
        dns = server { mapOf("get_short_epg" to epg) }.url("").toString().trimEnd('/')
    }

    @After fun tearDown() {
        // The safe-call chain does nothing when open was never called.
        ctl?.pause()?.stop()?.destroy()
        idle(1300) // lets the guard's redirect flag reset, as it would on a running main looper
        servers.forEach { it.shutdown() }
    }

    /**
     * Matches by name and argument count only, makes private methods callable, and searches only
     * methods declared on the object's own class, not inherited ones.
     */
    private fun call(a: Any, name: String, vararg args: Any?): Any? =
        a.javaClass.declaredMethods.first { it.name == name && it.parameterCount == args.size }
            .apply { isAccessible = true }.invoke(a, *args)

    /**
     * Writes a private field by reflection; open uses it for the values onCreate would have set.
     */
    private fun set(a: Any, name: String, value: Any?) =
        a.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(a, value)

    /**
     * The main looper is paused under Robolectric; this runs the tasks that fall due within ms of
     * simulated time, and 0 runs only those already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Polls in real time: it sleeps 20 ms and then idles the main looper so results posted by
     * background threads get delivered, and it fails with the label once timeoutMs has passed.
     */
    private fun waitFor(what: String, timeoutMs: Long = 5000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20); idle()
        }
    }

    /**
     * Builds MainActivity (its onCreate returns at the licence check, which sends the user to Login), then
     * runs what onCreate runs after a passed check, in its order, on a logged-in session; the deferred
     * start-up tasks at its end are started by the tests whose jobs they run.
     */
    private fun open(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        // setup() runs create, start and resume, so onCreate has already reached the licence check
        // and returned before the rest of this method runs.
        val a = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { ctl = it }.get()
        // The refused check sent the user to Login (unless a redirect is still under way) and finished.
        generateSequence { shadowOf(a).nextStartedActivity }.forEach { assertEquals(LoginActivity::class.java.name, it.component?.className) }
        // Clears the finishing flag that the refused check set, so the activity acts as live for
        // the rest of the test.
        shadowOf(a).resetIsFinishing()
        // The catalogue is put in place before the setup calls below, including usePreloadedData.
        DataHolder.liveCategories = liveCats; DataHolder.liveStreams = live; DataHolder.isDataLoaded = true
        // commit writes synchronously, so the values are stored before anything reads them; dns is
        // read here, which is why job14 can change it before open.
        app.getSharedPreferences("XTREAM_PREFS", 0).edit().putString("DNS", dns).putString("USER", "u").putString("PASS", "p").commit()

        BrandingAssetCache.restoreToMemory(app)
        set(a, "pendingOpenChannelId", intent.getIntExtra(MainActivity.EXTRA_OPEN_CHANNEL_ID, -1))
        set(a, "pendingOpenCategoryId", intent.getStringExtra(MainActivity.EXTRA_OPEN_CATEGORY_ID))
        call(a, "initUI"); a.applyBranding(); call(a, "showStartupOverlay"); a.bindAccountExpiryBadge()
        val prefs = a.getSharedPreferences("XTREAM_PREFS", 0)
        // Copies the three prefs into the private fields dns, user and pass; a missing key becomes
        // an empty string.
        for (k in listOf("DNS", "USER", "PASS")) set(a, k.lowercase(), prefs.getString(k, ""))
        a.findViewById<View>(R.id.main_root).alpha = 1f
        // The start tab comes from MainStartTabManager, which job08 sets to series before calling
        // open.
        a.activeTabId = MainStartTabManager.getStartTabId(a)
        // Stores the active tab, which job08 later checks changes after a tab click.
        a.getSharedPreferences("MAIN_UI_PREFS", 0).edit().putInt("active_tab_id", a.activeTabId).apply()
        call(a, "showActiveTabById", a.activeTabId)
        call(a, "startClockUpdates"); call(a, "setupCategoryClickListeners"); a.applyTabsVisibility()
        call(a, "setupTopBarListeners"); a.applyMainButtonsVisibility()
        call(a, "usePreloadedData") // DataHolder holds the catalogue
        // Registers the activity's private VPN status observer with the controller; the cast
        // expects that field to hold a (Status) -> Unit function, and job16 relies on it to update
        // the icon.
        DnsVpnController.addObserver(a.javaClass.getDeclaredField("vpnStatusObserver").apply { isAccessible = true }.get(a) as (DnsVpnController.Status) -> Unit)
        // Drains the posted tasks so each test starts with the setup work already applied.
        idle()
        return a
    }

    private fun MainActivity.view(id: Int): View = findViewById(id)
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Player overlay views are looked up under the player container's parent, because ids such as
     * tv_channel_name are also used in the channel rows.
     */
    private fun MainActivity.overlay(id: Int) = (view(R.id.player_container).parent as View).findViewById<TextView>(id).text.toString()
    private fun rows(rv: RecyclerView, id: Int = R.id.tv_channel_name): List<String> {
        idle()
        // Robolectric does no real layout pass here, so the list is measured and laid out by hand;
        // a zero size falls back to 600 px so that child rows get bound.
        val exactly = { px: Int -> View.MeasureSpec.makeMeasureSpec(px.takeIf { it > 0 } ?: 600, View.MeasureSpec.EXACTLY) }
        rv.measure(exactly(rv.width), exactly(rv.height)); rv.layout(rv.left, rv.top, rv.left + rv.measuredWidth, rv.top + rv.measuredHeight)
        // Reads only the children that were laid out, so it returns the rows on screen, not the
        // whole adapter.
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(id).text.toString() }
    }
    private fun MainActivity.channels() = rows(findViewById(R.id.rv_channels))
    /**
     * Opens the picker, lays out its rows and clicks the one whose label equals name exactly;
     * first throws NoSuchElementException when no row matches.
     */
    private fun MainActivity.pickCategory(name: String) {
        view(R.id.btn_select_category).performClick()
        val rv = findViewById<RecyclerView>(R.id.rv_categories)
        // Laying out first creates the child views that the click below searches.
        rows(rv, R.id.tv_category_name)
        (0 until rv.childCount).map { rv.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_category_name).text.toString() == name }.performClick()
        idle()
    }
    /**
     * The most recently shown dialog, read right after a click that opens one.
     */
    private fun latest(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Checks the start tab taken from prefs, tab switching, and that the panel's get_config is
     * applied once the deferred tasks run and is then polled again.
     */
    @Test
    fun job08_startTabAndPanelSyncOfTabsButtonsAndBranding() {
        // Set before open, because open reads the start tab.
        MainStartTabManager.setStartTabKey(app, MainStartTabManager.TAB_SERIES)
        // A var because the panel reply lambda reads it on each request, so reassigning it changes
        // what the next sync returns; a value of 0 hides that tab or button.
        var config = """{"app_name":"TV Teste","tabs_visibility":{"anime":0,"futebol":0},"main_buttons":{"refresh":0}}"""
        // Binds on the configured panel port and answers get_config with the current config.
        panel { mapOf("get_config" to config) }
        val a = open()
        call(a, "scheduleDeferredStartupTasks") // the end of onCreate
        assertEquals(View.VISIBLE, a.view(R.id.series_grid).visibility)
        assertEquals(View.GONE, a.view(R.id.tv_layout).visibility)
        assertTrue(a.view(R.id.tab_series).isSelected)

        a.view(R.id.tab_live).performClick()
        assertEquals(View.VISIBLE, a.view(R.id.tv_layout).visibility)
        assertEquals(View.GONE, a.view(R.id.series_grid).visibility)
        assertEquals(R.id.tab_live, a.getSharedPreferences("MAIN_UI_PREFS", 0).getInt("active_tab_id", 0))

        // 1.4 s after start the panel config is applied: branding, hidden tabs and buttons.
        idle(1500)
        // Waits in real time because the config is fetched off the main thread; a hidden anime tab
        // marks that the first config has been applied.
        waitFor("panel config") { a.view(R.id.tab_anime).visibility == View.GONE }
        assertEquals("TV Teste", a.text(R.id.tv_app_name_top))
        assertEquals(View.GONE, a.view(R.id.tab_futebol).visibility)
        assertEquals(View.GONE, a.view(R.id.iv_reload).visibility)
        assertEquals(View.VISIBLE, a.view(R.id.tab_movies).visibility)

        // Then get_config is asked again every 5 s: the panel shows anime again.
        config = """{"tabs_visibility":{"anime":1,"futebol":0}}"""
        // Advances 8 s of looper time, which covers at least one sync period.
        idle(8000)
        // Anime visible again shows that the new body was fetched; futebol stays hidden because
        // the new reply still gives it 0.
        waitFor("fast sync") { a.view(R.id.tab_anime).visibility == View.VISIBLE }
        assertEquals(View.GONE, a.view(R.id.tab_futebol).visibility)
    }

    @Test
    fun job09_liveCategoriesAndChannelListWithGroupingAndRowEpg() {
        // The saved order puts Notícias before Esportes, and the picker below must follow it after
        // the fixed Search, Favourites and All entries.
        CategoryPreferencesManager.saveOrder(app, "live", listOf(liveCats[1], liveCats[0], liveCats[2]))
        val a = open()
        assertEquals("Todos os Canais", a.text(R.id.tv_selected_category))
        // Quality variants are one row; the adult category's channel is left out of "all".
        assertEquals(listOf("ESPN", "SporTV", "NewsTV"), a.channels())
        val rv = a.findViewById<RecyclerView>(R.id.rv_channels)
        // Row EPG comes from get_short_epg on a background thread, so it is awaited; the first row
        // shows Jornal because that listing spans now.
        waitFor("row EPG") { rows(rv, R.id.tv_current_program).firstOrNull() == "Jornal" }

        // This click opens the picker so its rows can be read; the next click closes it again,
        // because pickCategory opens it itself.
        a.view(R.id.btn_select_category).performClick()
        assertEquals(
            listOf("Pesquisar", "Favoritos", "Todos os Canais", "Notícias", "Esportes", "Adultos XXX"),
            rows(a.findViewById(R.id.rv_categories), R.id.tv_category_name)
        )
        a.view(R.id.btn_select_category).performClick()
        a.pickCategory("Esportes")
        assertEquals("Esportes", a.text(R.id.tv_selected_category))
        // Choosing a category also hides the picker.
        assertEquals(View.GONE, a.view(R.id.rv_categories).visibility)
        // Filtering to Esportes keeps the merged ESPN row and SporTV.
        assertEquals(listOf("ESPN", "SporTV"), a.channels())
    }

    @Test
    fun job10_livePreviewQualityVariantsAndFullScreenPlayer() {
        val a = open()
        // open starts the first channel of the list in the preview, which is the first variant,
        // ESPN HD with id 101.
        assertEquals(101, SharedPlayerManager.currentChannelId)
        assertEquals("ESPN HD", a.overlay(R.id.tv_channel_name))
        // The live item goes to the HLS source: it reads the playlist, then asks for its segment.
        waitFor("HLS segment") { "/live/u/p/101_0.ts" in paths }
        // The index order shows the playlist was fetched before its segment; waitFor has already
        // made sure the segment entry exists.
        assertTrue(paths.indexOf("/live/u/p/101.m3u8") < paths.indexOf("/live/u/p/101_0.ts"))
        val quality = a.findViewById<TextView>(R.id.btn_quality_player)
        assertEquals(View.VISIBLE, quality.visibility)
        // The selector shows the quality suffix of the current variant.
        assertEquals("HD", quality.text.toString())

        quality.performClick()
        val dialog = latest() as AlertDialog
        // Two entries, one per ESPN variant; item 1 is FHD.
        assertEquals(2, dialog.listView.count)
        shadowOf(dialog.listView).performItemClick(1)
        idle()
        // Choosing the other variant moves the shared player to 102.
        assertEquals(102, SharedPlayerManager.currentChannelId)
        assertEquals("FHD", quality.text.toString())

        // Clicking the preview opens full screen on the current variant, not the first one.
        a.view(R.id.player_container).performClick()
        val started = shadowOf(a).nextStartedActivity
        assertEquals(TvPlayerActivity::class.java.name, started.component?.className)
        assertEquals(102, started.getIntExtra("STREAM_ID", -1))
        assertEquals("ESPN FHD", started.getStringExtra("CHANNEL_NAME"))

        // A one-variant channel hides the selector.
        a.pickCategory("Notícias")
        // Notícias has a single channel, and it starts playing.
        assertEquals(201, SharedPlayerManager.currentChannelId)
        assertEquals(View.GONE, quality.visibility)

        // The full-screen player (behind its own check) takes the shared player over on that channel,
        // shows its EPG, and D-pad down zaps to the next channel of its category.
        val tv = Robolectric.buildActivity(TvPlayerActivity::class.java, started).setup().get()
        // Runs the screen setup by reflection, because this activity's onCreate also returns
        // before it.
        call(tv, "setupScreen")
        // The player is back on 102 although the preview had moved to 201, because the full-screen
        // player follows its intent's STREAM_ID.
        assertEquals(102, SharedPlayerManager.currentChannelId)
        assertEquals("ESPN FHD", tv.findViewById<TextView>(R.id.tv_epg_channel_name).text.toString())
        waitFor("EPG") { tv.findViewById<TextView>(R.id.tv_epg_current).text.toString() == "Jornal" }
        // From 102, D-pad down moves to 103, the next channel of that category in list order.
        tv.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals(103, SharedPlayerManager.currentChannelId)
        assertEquals("SporTV", tv.findViewById<TextView>(R.id.tv_epg_channel_name).text.toString())
    }

    @Test
    fun job11_nowPlayingEpgGuideAndScheduling() {
        val a = open()
        // The overlay label adds an Agora: prefix to the listing that spans now.
        waitFor("now playing") { a.overlay(R.id.tv_current_program_player) == "Agora: Jornal" }
        idle(20)
        val bar = a.view(R.id.epg_progress_bar_main)
        assertEquals(View.VISIBLE, bar.visibility)
        val parentW = (bar.parent as View).width
        // Jornal runs from now−1800 to now+1800, so progress is 50% and the bar should be half its
        // parent's width, with ±5 px allowed for rounding and for the seconds passed since now was
        // taken.
        assertTrue("progress about half of $parentW: ${bar.layoutParams.width}", bar.layoutParams.width in parentW / 2 - 5..parentW / 2 + 5)

        a.view(R.id.btn_guide_player).performClick()
        val guide = latest()
        assertEquals("ESPN HD", guide.findViewById<TextView>(R.id.tv_guide_channel_name).text.toString())
        val rv = guide.findViewById<RecyclerView>(R.id.rv_epg_guide)
        // The guide fills asynchronously; two items means both listings have arrived.
        waitFor("guide") { rv.adapter?.itemCount == 2 }
        assertEquals(listOf("Jornal", "Novela"), rows(rv, R.id.tv_program_title))
        // Only the current listing carries the now badge.
        assertEquals(View.VISIBLE, rv.getChildAt(0).findViewById<View>(R.id.tv_now_badge).visibility)
        // Clicking a future listing schedules it and closes the guide.
        rv.getChildAt(1).findViewById<View>(R.id.tv_program_title).performClick()
        idle()
        assertFalse(guide.isShowing)
        // single() fails unless exactly one schedule exists, so the click must add exactly one.
        val s = ScheduleManager.getSchedules(app).single()
        assertEquals(101, s.channelId)
        assertEquals("Novela", s.programTitle)
        // The start time is the listing's start_timestamp unchanged, in seconds.
        assertEquals(now + 1800, s.startTimestamp)
        assertEquals("Agendado: Novela", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun job12_liveSearchFavouritesAndAdultPin() {
        val a = open()
        a.pickCategory("Pesquisar")
        val search = a.findViewById<EditText>(R.id.et_channel_search)
        assertEquals(View.VISIBLE, search.visibility)
        // Adult channels stay out of search results even when the name matches.
        search.setText("xxx")
        assertEquals(emptyList<String>(), a.channels())
        // Matching ignores case, so news finds NewsTV.
        search.setText("news")
        assertEquals(listOf("NewsTV"), a.channels())
        // Clicking a result leaves search, selects the channel's own category and plays the
        // channel.
        a.findViewById<RecyclerView>(R.id.rv_channels).getChildAt(0).performClick()
        idle()
        assertEquals(View.GONE, search.visibility)
        assertEquals("Notícias", a.text(R.id.tv_selected_category))
        assertEquals(201, SharedPlayerManager.currentChannelId)

        a.view(R.id.btn_favorite_player).performClick()
        // The player's favourite button adds 201 to the favourites.
        assertTrue(FavoriteManager.isFavorite(app, 201))
        a.pickCategory("Favoritos")
        assertEquals(listOf("NewsTV"), a.channels())
        // Removing the last favourite while Favourites is shown empties the list and stops the
        // preview, leaving no current channel (-1).
        a.view(R.id.btn_favorite_player).performClick()
        assertFalse(FavoriteManager.isFavorite(app, 201))
        assertEquals(emptyList<String>(), a.channels())
        assertEquals(-1, SharedPlayerManager.currentChannelId)

        a.pickCategory("Adultos XXX")
        // The adult category asks for a PIN before it shows its channels.
        val pin = latest()
        // Fills the four one-digit boxes from code, which must have four characters, then confirms
        // and drains the looper.
        fun enter(code: String) {
            listOf(R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4).forEachIndexed { i, id ->
                pin.findViewById<EditText>(id).setText(code[i].toString())
            }
            pin.findViewById<Button>(R.id.btn_confirm).performClick()
            idle()
        }
        enter("1234")
        // A wrong PIN keeps the dialog open and the previous category selected.
        assertEquals("Senha incorreta", ShadowToast.getTextOfLatestToast())
        assertTrue(pin.isShowing)
        assertEquals("Favoritos", a.text(R.id.tv_selected_category))
        enter("0000")
        // The accepted code closes the dialog and opens the category.
        assertFalse(pin.isShowing)
        assertEquals("Adultos XXX", a.text(R.id.tv_selected_category))
        assertEquals(listOf("Hot XXX"), a.channels())
    }

    @Test
    fun job13_showcasesIndexedIntoSqliteAndRotated() {
        val a = open()
        // The tests expect titles from v1 and v2 in the movies showcase, v3 in kids, and v4 in
        // neither.
        DataHolder.vodCategories = listOf(Category("v1", "Lançamentos 2026"), Category("v2", "Cinema"), Category("v3", "Infantil"), Category("v4", "Adultos"))
        // Constructor arguments by position: name, id, icon, no backdrop, container, category.
        DataHolder.allMovies = listOf("A", "B", "C", "D").mapIndexed { i, n -> VodStream("Filme $n", 1001 + i, null, null, "mp4", "v1") } +
            listOf(VodStream("Filme E", 1005, null, null, "mkv", "v2"), VodStream("Filme F", 1006, null, null, "mp4", "v2"),
                VodStream("Desenho K", 1007, null, null, "mp4", "v3"), VodStream("Adulto X", 1008, null, null, "mp4", "v4"))
        DataHolder.seriesCategories = listOf(Category("s1", "Netflix"), Category("s2", "Novelas"), Category("s3", "Animes"))
        DataHolder.allSeries = listOf(SeriesStream("Serie N", 2001, null, "s1"), SeriesStream("Novela X", 2002, null, "s2"), SeriesStream("Anime Y", 2003, null, "s3"))
        // The indexer finishes off the main thread; the latch lets the test wait up to 5 s for its
        // callback.
        val indexed = java.util.concurrent.CountDownLatch(1)
        ShowcaseIndexer.indexAllAsync(app) { indexed.countDown() }
        assertTrue(indexed.await(5, java.util.concurrent.TimeUnit.SECONDS))
        val db = ShowcaseDatabase.get(app)
        // The movies tab lists the v1 and v2 titles in catalogue order.
        assertEquals(listOf("Filme A", "Filme B", "Filme C", "Filme D", "Filme E", "Filme F"), db.loadTab("movies").map { it.name })
        assertEquals(listOf("Desenho K"), db.loadTab("kids").map { it.name })

        // A single manual banner in em_alta is expected to be the first highlight.
        DataHolder.newsSections = NewsSections(em_alta = BannerSection("manual", listOf(BannerItem(1, "Estreias", "http://127.0.0.1/b.png"))))
        // Today's match time has a seconds part, and the card is expected to show only HH:mm.
        FutMemCache.today = listOf(Jogo(hora = "21:30:00", timeCasa = "Flamengo", timeFora = "Vasco", canal = "Premiere"))
        // An empty list for tomorrow is expected to show Sem jogos.
        FutMemCache.tomorrow = emptyList()
        a.view(R.id.tab_movies).performClick()
        // Banner titles are shown in upper case.
        assertEquals("FILME A", a.text(R.id.tv_banner_title))
        assertEquals("Filme E", a.text(R.id.tv_cinema1_title))
        // 5 s of looper time moves the banner to the next title, and 1.6 s more moves the cinema
        // card from Filme E to Filme F.
        idle(5000)
        assertEquals("FILME B", a.text(R.id.tv_banner_title))
        idle(1600)
        assertEquals("Filme F", a.text(R.id.tv_cinema1_title))
        // Clicking the card opens details for the title it shows at that moment, 1006 in category
        // v2.
        a.view(R.id.card_cinema1).performClick()
        val details = shadowOf(a).nextStartedActivity
        assertEquals(MovieDetailsActivity::class.java.name, details.component?.className)
        assertEquals(1006, details.getIntExtra("STREAM_ID", -1))
        assertEquals("v2", details.getStringExtra("CATEGORY_ID"))

        a.view(R.id.tab_series).performClick()
        assertEquals("SERIE N", a.text(R.id.tv_series_banner_title))
        a.view(R.id.tab_novelas).performClick()
        assertEquals("NOVELA X", a.text(R.id.tv_novelas_banner_title))
        a.view(R.id.tab_anime).performClick()
        assertEquals("Anime Y", a.text(R.id.tv_anime1_title))
        a.view(R.id.tab_kids_container).performClick()
        assertEquals("Desenho K", a.text(R.id.tv_kids_main_title))
        a.view(R.id.tab_highlights).performClick()
        // The first highlight is the manual banner item, and the next two come from the movie
        // showcase.
        assertEquals(listOf("Estreias", "Filme B", "Filme C"), listOf(R.id.tv_title1, R.id.tv_title2, R.id.tv_title3).map { a.text(it) })
        // Home team, the time cut to HH:mm, and the channel with a TV emoji prefix.
        assertEquals(listOf("Flamengo", "21:30", "📺 Premiere"), listOf(R.id.tv_fut_hoje_casa, R.id.tv_fut_hoje_hora, R.id.tv_fut_hoje_canal).map { a.text(it) })
        assertEquals("Sem jogos", a.text(R.id.tv_fut_amanha_canal))
        // card4 opens the football screen.
        a.view(R.id.card4).performClick()
        assertEquals(FutebolActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun job14_manualCatalogueRefresh() {
        // A separate server answers the catalogue actions, and any action not listed gets an empty
        // array.
        val xtream = server { mapOf(
            "get_live_categories" to """[{"category_id":"40","category_name":"Filmes 24h"}]""",
            "get_live_streams" to """[{"name":"Cine 24h","stream_id":401,"category_id":"40"}]"""
        ) }
        // Reassigned before open, so the saved DNS points at this server and not at the one from
        // reset.
        dns = xtream.url("").toString().trimEnd('/')
        val a = open()
        a.view(R.id.iv_reload).performClick()
        // During the refresh the tab overlay is shown and the reload button is disabled until it
        // ends.
        assertEquals(View.VISIBLE, a.view(R.id.tab_loading_overlay).visibility)
        assertEquals("Atualizando biblioteca…", a.text(R.id.tv_tab_loading_message))
        assertFalse(a.view(R.id.iv_reload).isEnabled)
        // Allows up to 30 s of real time for the six catalogue requests to finish.
        waitFor("refresh", 30_000) { a.view(R.id.tab_loading_overlay).visibility == View.GONE }
        // The progress text ends at 6/6, one step per catalogue list.
        assertEquals("Atualizando catálogo… (6/6)", a.text(R.id.tv_loading_text))
        assertTrue(a.view(R.id.iv_reload).isEnabled)
        assertEquals(listOf("Cine 24h"), a.channels())
        // The new live list is also stored in the app_cache_unitv prefs.
        assertTrue(app.getSharedPreferences("app_cache_unitv", 0).getString("live_streams", "")!!.contains("401"))
        // takeRequest dequeues the recorded requests in arrival order, and requestCount bounds the
        // loop so no call blocks; EPG calls are dropped because their number depends on timing.
        val asked = List(xtream.requestCount) { xtream.takeRequest().requestUrl?.queryParameter("action") }.filter { it != null && it != "get_short_epg" }
        // Categories for all three kinds are fetched before any stream list, in live, VOD, series
        // order.
        assertEquals(listOf("get_live_categories", "get_vod_categories", "get_series_categories", "get_live_streams", "get_vod_streams", "get_series"), asked)
    }

    @Test
    fun job15_noticeMessageBadgeAndExpiry() {
        // The expiry is two days ahead in dd/MM/yyyy, inside the 3-day warning window the panel
        // sends, so the expiry dialog is expected.
        val date = SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 2) }.time)
        AppStateDatabase.get(app).putMeta("expiry_date", date)
        // The trial flag makes the badge read Conta de teste.
        AppStateDatabase.get(app).putMeta("is_trial", "1")
        // duration_seconds is 2, which is why the test idles 2.5 s before checking the notice has
        // closed.
        panel { mapOf("get_config" to """{"global_notice":{"enabled":1,"title":"Aviso","message":"Manutenção às 3h","duration_seconds":2,"notice_hash":"n1"},"expiry_notice_days":3}""") }
        val a = open()
        assertEquals("Conta de teste • Vencimento: $date", a.text(R.id.tv_account_expiry_top))
        // No badge is shown until the notice has been fetched.
        assertEquals(View.GONE, a.view(R.id.notification_badge).visibility)

        call(a, "scheduleDeferredStartupTasks")
        idle(1500)
        // The notice and the expiry warning are both shown, and the last two dialogs are taken in
        // that order.
        waitFor("notices") { ShadowDialog.getShownDialogs().size >= 2 }
        val (notice, expiry) = ShadowDialog.getShownDialogs().takeLast(2)
        assertEquals("Aviso", notice.findViewById<TextView>(R.id.tv_notice_title).text.toString())
        assertEquals("Manutenção às 3h", notice.findViewById<TextView>(R.id.tv_notice_message).text.toString())
        assertEquals("Sua conta vence em 2 dia(s). Renove para continuar assistindo.", expiry.findViewById<TextView>(R.id.tv_expiry_message).text.toString())
        assertEquals(View.VISIBLE, a.view(R.id.notification_badge).visibility)
        idle(2500)
        // The notice closes itself after its 2 s duration.
        assertFalse(notice.isShowing)

        a.view(R.id.btn_messages).performClick()
        // The messages button reopens the notice and clears the badge.
        assertEquals("Aviso", latest().findViewById<TextView>(R.id.tv_notice_title).text.toString())
        assertEquals(View.GONE, a.view(R.id.notification_badge).visibility)

        DataHolder.globalNotice = null
        // A message in HTML, which the dialog is expected to show with the tags stripped.
        DataHolder.globalMessage = "<b>Promoção</b> hoje"
        // Reads DataHolder again and shows the badge for the unread message.
        a.checkNotifications()
        assertEquals(View.VISIBLE, a.view(R.id.notification_badge).visibility)
        a.view(R.id.btn_messages).performClick()
        assertEquals("Promoção hoje", latest().findViewById<TextView>(R.id.tv_dialog_message).text.toString())
        assertEquals(View.GONE, a.view(R.id.notification_badge).visibility)
    }

    @Test
    fun job16_dnsVpnModalProfilesAndService() {
        val a = open()
        // One DNS entry before connecting; after the grant the manager is expected to hold three,
        // with this one still current.
        UnitVApp.instance.dnsManager.setDnsList(listOf(dns))
        // A non-null prepare intent means the VPN permission is not yet granted, so the app has to
        // ask for it.
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE")) // permission not yet given
        a.view(R.id.iv_vpn).performClick()
        val modal = latest()
        val feedback = modal.findViewById<TextView>(R.id.tv_vpn_feedback)
        // 0xFFFFFFFF as an Int is opaque white, the text colour of the selected profile.
        val white = 0xFFFFFFFF.toInt()
        assertEquals(white, modal.findViewById<TextView>(R.id.btn_profile_default).currentTextColor)

        modal.findViewById<View>(R.id.btn_profile_cloudflare).performClick()
        assertEquals("Conectando Cloudflare...", feedback.text.toString())
        assertEquals(white, modal.findViewById<TextView>(R.id.btn_profile_cloudflare).currentTextColor)
        // The chosen profile is saved at once, before any permission is given.
        assertEquals(DnsVpnProfile.CLOUDFLARE, DnsVpnPreferences.loadProfile(app))
        idle()
        assertEquals(DnsVpnController.Status.CONNECTING, DnsVpnController.getStatus())
        // The icon is scaled to 1.05 while connecting.
        assertEquals(1.05f, a.view(R.id.iv_vpn).scaleX)
        // The app asked for the VPN permission with the prepare intent.
        val ask = shadowOf(a).nextStartedActivityForResult
        assertEquals("android.net.vpn.PREPARE", ask.intent.action)

        // The user grants the permission: the service is started with the profile's servers.
        shadowOf(a).receiveResult(ask.intent, android.app.Activity.RESULT_OK, null)
        // On RESULT_OK the app starts the service with the VPN_START action and passes the
        // profile's first server as dns1.
        val start = shadowOf(app).nextStartedService
        assertEquals("com.belbenix.unitvpro.VPN_START", start.action)
        assertEquals("1.1.1.1", start.getStringExtra("dns1"))
        assertEquals(3, UnitVApp.instance.dnsManager.getDnsCount())
        assertEquals(dns, UnitVApp.instance.dnsManager.currentDns)

        // Robolectric gives the service no VPN device: it reports disconnected and disables the VPN.
        Robolectric.buildService(DnsVpnService::class.java, start).create().startCommand(0, 1)
        idle()
        assertEquals(DnsVpnController.Status.DISCONNECTED, DnsVpnController.getStatus())
        assertFalse(DnsVpnPreferences.isVpnEnabled(app))
        assertEquals(View.GONE, feedback.visibility)
        // The disconnected icon is dimmed to 0.92 alpha.
        assertEquals(0.92f, a.view(R.id.iv_vpn).alpha)

        // Toggling the switch saves auto-reconnect at once.
        modal.findViewById<SwitchCompat>(R.id.switch_auto_reconnect).performClick()
        assertTrue(DnsVpnPreferences.isAutoReconnect(app))
        modal.findViewById<View>(R.id.btn_vpn_close).performClick()
        assertFalse(modal.isShowing)
    }

    /**
     * Searches the dialog's view tree depth-first for a Button whose text is exactly label; the !!
     * throws when the dialog has no window or no such button exists.
     */
    private fun Dialog.button(label: String): Button {
        fun find(v: View): Button? = if (v is Button && v.text.toString() == label) v
            else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(window!!.decorView)!!
    }

    @Test
    fun job17_channelFromExtrasClockSpeedExitAndProfileLogout() {
        // The extras select channel 201 in category 20 along with a startup label; open copies the
        // two ids into the pending fields the way onCreate does.
        val a = open(Intent(app, MainActivity::class.java).putExtra("extra_open_channel_id", 201)
            .putExtra("extra_open_category_id", "20").putExtra("STARTUP_LABEL", "Flamengo x Vasco"))
        assertEquals(201, SharedPlayerManager.currentChannelId)
        assertEquals("Notícias", a.text(R.id.tv_selected_category))
        assertEquals(listOf("NewsTV"), a.channels())
        assertEquals("Flamengo x Vasco", a.text(R.id.main_startup_label))

        val minute = SimpleDateFormat("HH:mm", Locale.getDefault())
        // The clock shows HH:mm, and both the current and the previous minute are accepted in case
        // the minute turns during the test.
        assertTrue(a.text(R.id.tv_clock) in listOf(Date(), Date(System.currentTimeMillis() - 60_000)).map { minute.format(it) })
        // Received bytes go from 1,000,000 to 4,000,000 across 3 s of looper time; only the format
        // of the label is checked (a number with at most one decimal, then Mbps or Kbps), not its
        // value.
        org.robolectric.shadows.ShadowTrafficStats.setTotalRxBytes(1_000_000)
        call(a, "startSpeedUpdates")
        org.robolectric.shadows.ShadowTrafficStats.setTotalRxBytes(4_000_000)
        idle(3000)
        assertTrue(a.text(R.id.tv_loading_speed), a.text(R.id.tv_loading_speed).matches(Regex("""\d+(\.\d)? (Mbps|Kbps)""")))

        // Back from the channel list opens the category picker; Back again asks to leave.
        fun back() {
            idle(); shadowOf(a).setCurrentFocus(a.window.decorView.findFocus()) // Robolectric's currentFocus is set by hand
            a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        }
        back()
        assertEquals(View.VISIBLE, a.view(R.id.rv_categories).visibility)
        back()
        val exit = latest()
        // Cancel keeps the activity running.
        exit.button("Cancelar").performClick()
        assertFalse(exit.isShowing)
        assertFalse(a.isFinishing)

        // A favourite is added so the test can check that logout clears it.
        FavoriteManager.toggleFavorite(app, 201)
        a.view(R.id.iv_profile).performClick()
        val profile = latest()
        assertEquals("u", profile.findViewById<TextView>(R.id.tv_profile_user).text.toString())
        // The MAC shown matches MainActivity.getMacAddress for this context.
        assertEquals(MainActivity.getMacAddress(a), profile.findViewById<TextView>(R.id.tv_profile_mac).text.toString())
        // Logout is expected to restart at Login with a cleared task, wipe XTREAM_PREFS and the
        // favourites, stop the player and finish the activity.
        profile.findViewById<View>(R.id.btn_logout).performClick()
        val login = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(a.getSharedPreferences("XTREAM_PREFS", 0).all.isEmpty())
        assertFalse(FavoriteManager.isFavorite(app, 201))
        assertEquals(-1, SharedPlayerManager.currentChannelId)
        assertTrue(a.isFinishing)
    }
}
