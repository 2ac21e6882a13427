/*
 * Runs Robolectric tests of the screens behind the licence check at a fixed 1280×720 landscape
 * mdpi size. Each screen is built by behind(), which lets onCreate stop at the check, clears what
 * the guard left, stores an Xtream session and optionally sets the layout. Each test then binds
 * the screen's lateinit fields to views and calls, by reflection and in onCreate's order, the
 * private setup steps. A loopback MockWebServer started before each test answers player_api
 * requests from the xtream map by action; extra servers come from server(). tearDown destroys
 * every controller and shuts every server.
 */
package com.belbenix.unitvpro

import android.app.Activity
import android.app.AlarmManager
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.text.SimpleDateFormat
import java.time.Duration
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
 * Jobs 18–26: screens behind the licence check. Each is created from its caller's intent (onCreate
 * returns at the check); the test then runs what onCreate runs after the check, in its order.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class ScreensTest {
    /**
     * Read on each use so it is always the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every server started by server(), kept so tearDown can shut them all; index 0 is the Xtream
     * mock from reset.
     */
    private val servers = mutableListOf<MockWebServer>()
    /**
     * Controllers of the screens each test builds, destroyed in tearDown.
     */
    private val controllers = mutableListOf<ActivityController<*>>()
    /**
     * The Xtream mock's base URL without a trailing slash, so "$dns/movie/..." forms valid URLs.
     */
    private lateinit var dns: String
    /**
     * Replies of the Xtream mock keyed by the action query parameter; a test assigns it before the
     * screen asks, and a missing action gets a 404.
     */
    private var xtream: Map<String, String> = emptyMap()

    /**
     * Port 0 picks a free port. A null reply from the callback becomes a 404 so unknown paths fail
     * visibly.
     */
    private fun server(port: Int = 0, reply: (RecordedRequest) -> String?) = MockWebServer().also { s ->
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                reply(request)?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
        }
        // Bound to loopback, where the app's configured addresses point.
        s.start(InetAddress.getByName("127.0.0.1"), port)
        servers += s
    }

    /**
     * Empties the football memory cache, then starts the Xtream mock, which answers only
     * /player_api.php and only for actions present in xtream.
     */
    @Before fun reset() {
        FutMemCache.clear()
        dns = server { r -> if (r.requestUrl?.encodedPath == "/player_api.php") xtream[r.requestUrl?.queryParameter("action")] else null }
            .url("").toString().trimEnd('/')
    }

    /**
     * runCatching lets one failing destroy still leave the other controllers and all servers
     * cleaned up.
     */
    @After fun tearDown() {
        controllers.forEach { runCatching { it.destroy() } }
        servers.forEach { it.shutdown() }
    }

    /**
     * First declared method with the given name and argument count, made accessible. Types are not
     * checked and inherited methods are not searched.
     */
    private fun call(a: Any, name: String, vararg args: Any?): Any? =
        a.javaClass.declaredMethods.first { it.name == name && it.parameterCount == args.size }
            .apply { isAccessible = true }.invoke(a, *args)

    /**
     * Writes a private field directly, used for lateinit views and session strings onCreate never
     * set.
     */
    private fun set(a: Any, name: String, value: Any?) =
        a.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(a, value)

    /**
     * Assigns each named field the view with the paired id, since onCreate returned before doing
     * so.
     */
    private fun bind(a: Activity, vararg fields: Pair<String, Int>) = fields.forEach { (f, id) -> set(a, f, a.findViewById(id)) }

    /**
     * Advances the looper clock by ms and runs everything due. With 0, only tasks already due run.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Polls the condition for up to 5 s of wall time, idling the looper between polls so posted
     * results get applied.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20); idle()
        }
    }

    /** onCreate returns at the check (the guard clears the session, opens Login); then a session is filled in. */
    private fun <A : Activity> behind(cls: Class<A>, intent: Intent = Intent(app, cls), layout: Int = 0): A {
        // The controller is kept for tearDown; visible() attaches the window so views lay out.
        val a = Robolectric.buildActivity(cls, intent).create().visible().also { controllers += it }.get()
        // Clears the finishing flag the guard set, so later isFinishing checks reflect only the
        // test's actions.
        shadowOf(a).resetIsFinishing()
        // Runs the delayed work the guard posted, as the created helper in RulesTest does.
        idle(1300)
        // Drops the activities the guard started, such as Login, so started() returns only the
        // screen's own launches.
        shadowOf(a).clearNextStartedActivities()
        // The session the screens read, pointing at the Xtream mock with user u and password p.
        app.getSharedPreferences("XTREAM_PREFS", 0).edit().putString("DNS", dns).putString("USER", "u").putString("PASS", "p").commit()
        // Done here because onCreate returned before its own setContentView.
        if (layout != 0) { ImmersiveUiHelper.apply(a); a.setContentView(layout) }
        return a
    }

    /**
     * Int values go in as Int extras; anything else, null included, as a String extra.
     */
    private fun intent(cls: Class<*>, vararg extras: Pair<String, Any?>) = Intent(app, cls).apply {
        extras.forEach { (k, v) -> if (v is Int) putExtra(k, v) else putExtra(k, v as String?) }
    }

    /**
     * Waits 20 ms of looper time for layout, then reads the given TextView of each attached child.
     * A row without that view yields "null".
     */
    private fun rows(rv: RecyclerView, id: Int): List<String> {
        idle(20)
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(id)?.text.toString() }
    }
    /**
     * Returns the first attached row whose TextView with the given id shows exactly text; it
     * throws if none does.
     */
    private fun RecyclerView.row(id: Int, text: String): View {
        rows(this, id)
        return (0 until childCount).map { getChildAt(it) }.first { it.findViewById<TextView>(id).text.toString() == text }
    }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.rv(id: Int) = findViewById<RecyclerView>(id)
    private fun latest(): Dialog = ShadowDialog.getLatestDialog()
    /**
     * Collects every EditText under v, depth-first in child order.
     */
    private fun edits(v: View): List<EditText> =
        if (v is EditText) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { edits(v.getChildAt(it)) } else emptyList()
    /**
     * Takes the next started intent off the queue, so each call sees a different launch and
     * returns null when none is left.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity
    /**
     * Idling after the click lets the dialog's posted handlers run before the next assertion.
     */
    private fun AlertDialog.click(which: Int) { getButton(which).performClick(); idle() }

    /**
     * Category ids 1, 1, 5 and 9; the last title sits in the adult category defined by
     * catalogue().
     */
    private val movies = listOf(
        VodStream("Filme A", 11, null, null, "mkv", "1"), VodStream("Filme B", 12, null, null, "mp4", "1"),
        VodStream("Desenho C", 13, null, null, "mp4", "5"), VodStream("Hot", 14, null, null, "mp4", "9")
    )
    private fun catalogue() {
        // "9" named "Adultos" is the adult category; "5" named "Infantil" is the kids one.
        DataHolder.vodCategories = listOf(Category("1", "Ação"), Category("5", "Infantil"), Category("9", "Adultos"))
        DataHolder.allMovies = movies
    }

    /** MovieDetailsActivity with MainActivity.openMovieDetails' extras. */
    private fun movieDetails(): MovieDetailsActivity {
        // The plot holds CRLF line endings and extra blank lines, which the screen shows as "Linha
        // 1\n\nLinha 2".
        xtream = mapOf("get_vod_info" to """{"info":{"plot":"Linha 1\r\n\r\n\r\nLinha 2","genre":"Ação","rating":"7.5","releasedate":"2020"}}""")
        val a = behind(MovieDetailsActivity::class.java, intent(MovieDetailsActivity::class.java,
            "STREAM_ID" to 11, "MOVIE_NAME" to "Filme A", "STREAM_ICON" to null, "CONTAINER" to "mkv", "CATEGORY_ID" to "1"),
            R.layout.activity_movie_details)
        // Filled after behind(), because the guard clears the session data during creation.
        catalogue()
        BrandingHelper.applyLogo(a, a.findViewById(R.id.iv_details_logo))
        set(a, "currentDns", dns); set(a, "currentUser", "u"); set(a, "currentPass", "p")
        // The order matters: initUi prepares the views that readIntentAndRender fills.
        call(a, "initUi"); call(a, "readIntentAndRender")
        return a
    }

    /**
     * Builds the player from the exact intent another screen started, then runs its post-check
     * setup.
     */
    private fun player(started: Intent) = behind(PlayerActivity::class.java, started).also { call(it, "setupScreen") }

    @Test
    fun job18_movieDetailsFavouriteAndPlayWithResumeSavingProgress() {
        // 60 s of a one-hour movie saved before the details screen opens, so Watch passes it on as
        // the start position.
        PlaybackProgressStore.saveMs(app, PlaybackProgressStore.vodKey(11), 60_000, 3_600_000)
        val a = movieDetails()
        assertEquals("Filme A", a.text(R.id.tv_title))
        // The meta line is rating, year and genre joined by " • ", filled once the get_vod_info
        // reply arrives.
        waitFor("vod info") { a.text(R.id.tv_meta) == "7.5 • 2020 • Ação" }
        // Suggestions: the same category first, topped up with others; the adult title never.
        assertEquals(listOf("Filme B", "Desenho C"), rows(a.rv(R.id.rv_suggested), R.id.tv_name))
        // Opening the details puts the movie at the head of the history.
        assertEquals(11, HistoryManager.getHistory(app).first().id)

        a.findViewById<View>(R.id.btn_favorite).performClick()
        assertEquals("Favoritado", a.text(R.id.btn_favorite))
        assertTrue(HistoryManager.isFavorite(app, 11, ContentType.VOD))

        a.findViewById<View>(R.id.btn_watch).performClick()
        val play = started(a)
        assertEquals(PlayerActivity::class.java.name, play.component?.className)
        // The stream URL is DNS, "movie", user, password, then id and the container from the
        // intent.
        assertEquals("$dns/movie/u/p/11.mkv", play.getStringExtra("VIDEO_URL"))
        assertEquals(60_000L, play.getLongExtra("START_POSITION", 0))

        // The player asks to resume at the saved 1:00, then saves where it was left under the key details read.
        val p = player(play)
        assertEquals("Filme A", p.text(R.id.tv_player_title))
        val resume = latest() as AlertDialog
        // The resume prompt shows the saved position as 1:00.
        assertTrue(resume.findViewById<TextView>(android.R.id.message)!!.text.contains("1:00"))
        resume.click(DialogInterface.BUTTON_POSITIVE)
        // Seeking 15 s forward from the accepted 60 s leaves the position at 75 s.
        p.findViewById<View>(R.id.btn_forward_15).performClick()
        // Pausing the player is what writes the position to the progress store.
        controllers.last().pause()
        assertEquals(75_000L, PlaybackProgressStore.getMs(app, PlaybackProgressStore.vodKey(11)))
    }

    @Test
    fun job19_seriesDetailsSeasonsPagesBadgesPlayAndNextEpisode() {
        // Episode ids join the season and a two-digit episode number, for example season 2 episode
        // 9 gives "209".
        fun eps(s: Int, n: Int) = (1..n).joinToString(",") {
            """{"id":"$s${"%02d".format(it)}","episode_num":$it,"title":"T${s}E$it","container_extension":"mkv","info":{"duration":"00:10:00"}}"""
        }
        // Season "2" comes before "1" in the JSON, yet the pages count season 1 first.
        xtream = mapOf("get_series_info" to """{"info":{"plot":"Trama","genre":"Drama","rating":"8","releaseDate":"2019"},
            "episodes":{"2":[${eps(2, 10)}],"1":[${eps(1, 15)}]}}""")
        // Saved without a duration; the 10% badge below comes from the episode's 00:10:00
        // duration.
        PlaybackProgressStore.saveMs(app, PlaybackProgressStore.seriesEpisodeKey(7, "206"), 60_000)
        PlaybackProgressStore.saveMs(app, PlaybackProgressStore.seriesEpisodeKey(7, "208"), 300_000)
        val a = behind(SeriesDetailsActivity::class.java, intent(SeriesDetailsActivity::class.java,
            "SERIES_ID" to 7, "SERIES_NAME" to "Série X", "SERIES_COVER" to null, "CATEGORY_ID" to "1"), R.layout.activity_series_details)
        set(a, "currentDns", dns); set(a, "currentUser", "u"); set(a, "currentPass", "p")
        call(a, "initUi"); call(a, "readIntentAndRender")
        // 15 + 10 episodes over 2 seasons.
        waitFor("series info") { a.text(R.id.tv_season_count) == "2 temporadas • 25 episódios" }
        // Pages of 20 run across seasons: "1-20" is S1E1–15 plus S2E1–5, and "21-25" is S2E6–10.
        assertEquals(listOf("1-20", "21-25"), rows(a.rv(R.id.rv_seasons), R.id.tv_season_name))

        // The page holding the episode furthest watched (S2E8) opens, with the progress badges.
        val episodes = a.rv(R.id.rv_episodes)
        // Episode 208 has the furthest saved progress, so the "21-25" page opens, listing S2E6 to
        // S2E10.
        assertEquals(listOf("EP 6", "EP 7", "EP 8", "EP 9", "EP 10"), rows(episodes, R.id.tv_episode_num))
        val badges = (0 until 3).map { episodes.getChildAt(it).findViewById<TextView>(R.id.tv_episode_badge) }
        // Badge 0 is EP 6, where 60 s of 600 s is 10 %. Badge 2 is EP 8, saved at 300 s.
        assertEquals(listOf("Assistido 10%", "Continuar assistindo"), listOf(badges[0].text, badges[2].text).map { it.toString() })
        // EP 7 has no saved progress, so its badge is hidden.
        assertEquals(View.GONE, badges[1].visibility)

        a.rv(R.id.rv_seasons).row(R.id.tv_season_name, "1-20").performClick()
        idle()
        // Selecting the first page shows its 20 episodes.
        assertEquals(20, episodes.adapter?.itemCount)
        a.rv(R.id.rv_seasons).row(R.id.tv_season_name, "21-25").performClick()
        episodes.row(R.id.tv_episode_num, "EP 9").performClick()
        val play = started(a)
        assertEquals("$dns/series/u/p/209.mkv", play.getStringExtra("VIDEO_URL"))
        assertEquals("209", play.getStringExtra("EPISODE_ID"))
        // Episode 209 has no saved progress, so playback starts at 0.
        assertEquals(0L, play.getLongExtra("START_POSITION", -1))

        // The player goes on to the next episode of SERIES_EPISODES_JSON, saving the one left.
        val p = player(play)
        // The subtitle is the episode title from the JSON the details screen sent along.
        assertEquals("T2E9", p.text(R.id.tv_player_subtitle))
        assertEquals(View.VISIBLE, p.findViewById<View>(R.id.btn_next_episode).visibility)
        p.findViewById<View>(R.id.btn_forward_15).performClick()
        p.findViewById<View>(R.id.btn_next_episode).performClick()
        assertEquals("T2E10", p.text(R.id.tv_player_subtitle))
        // Moving to the next episode saved 15 s for the one left.
        assertEquals(15_000L, PlaybackProgressStore.getMs(app, PlaybackProgressStore.seriesEpisodeKey(7, "209")))
        // T2E10 is the last episode, so there is no next button.
        assertEquals(View.GONE, p.findViewById<View>(R.id.btn_next_episode).visibility)
    }

    @Test
    fun job20_fullSynopsisFromDetails() {
        val a = movieDetails()
        a.findViewById<View>(R.id.tv_synopsis).performClick()
        // Before the VOD info arrives the synopsis click starts nothing.
        assertEquals(null, started(a))
        waitFor("synopsis") { a.text(R.id.tv_synopsis) == "Linha 1\n\nLinha 2" }
        a.findViewById<View>(R.id.tv_synopsis).performClick()
        // The synopsis screen is built from the intent the details screen started.
        val s = Robolectric.buildActivity(SynopsisFullActivity::class.java, started(a)).create().also { controllers += it }.get()
        assertEquals("Filme A", s.text(R.id.tv_full_title))
        assertEquals("7.5 • 2020 • Ação", s.text(R.id.tv_full_meta))
        assertEquals("Linha 1\n\nLinha 2", s.text(R.id.tv_full_synopsis))
        // Clears any earlier finishing state so the assertion below reflects the back button
        // alone.
        shadowOf(s).resetIsFinishing()
        s.findViewById<View>(R.id.btn_back_synopsis).performClick()
        assertTrue(s.isFinishing)
    }

    @Test
    fun job21_categoryBrowsersForSeriesMoviesKidsAndNovelas() {
        // Series: paging by 60, favourites, continue watching, adult PIN.
        fun series() {
            // Seventy Drama series make more than one page of 60; "Adultos XXX" is the restricted
            // category.
            DataHolder.seriesCategories = listOf(Category("1", "Drama"), Category("2", "Novelas Brasileiras"), Category("9", "Adultos XXX"),
                Category("3", "Remotas"))
            DataHolder.allSeries = (1..70).map { SeriesStream("Drama $it", it, null, "1") } +
                SeriesStream("Novela 1", 201, null, "2") + SeriesStream("Hot 1", 901, null, "9")
        }
        /** The screen opened on [id], set up as onCreate sets it up after the check, up to the first load. */
        fun seriesScreen(id: String) = behind(SeriesCategoryActivity::class.java, intent(SeriesCategoryActivity::class.java, "CATEGORY_ID" to id),
            R.layout.activity_series_category).also { a ->
            series()
            // Fields onCreate would set before its first load.
            bind(a, "rvCategories" to R.id.rv_series_categories_list, "rvSeries" to R.id.rv_series_list, "tvPath" to R.id.tv_series_category_path)
            val grid = a.rv(R.id.rv_series_list)
            set(a, "progressBar", ProgressBar(a).apply { visibility = View.GONE; (grid.parent as ViewGroup).addView(this) })
            set(a, "selectedCategoryId", id)
            // Grid, sidebar and path are set up in onCreate's order, with the sidebar built from
            // the screen's own category list.
            call(a, "setupSeriesGrid"); call(a, "setupCategories", call(a, "buildSidebarCategories")); call(a, "updatePathForCategory", id)
        }
        val s = seriesScreen("1")
        // Drama 3 is made a favourite for the Favoritos entry.
        HistoryManager.toggleFavorite(app, HistoryItem(3, "Drama 3", null, ContentType.SERIES))
        // Half of episode "55" of series 5 is watched, which puts Drama 5 under continue watching.
        PlaybackProgressStore.saveMs(app, PlaybackProgressStore.seriesEpisodeKey(5, "55"), 300_000, 600_000)
        val grid = s.rv(R.id.rv_series_list)
        call(s, "loadSeriesForCategory", "1", false)
        assertEquals("Séries > Drama", s.text(R.id.tv_series_category_path))
        val side = s.rv(R.id.rv_series_categories_list)
        assertEquals(listOf("Todos", "Drama", "Novelas Brasileiras", "Adultos XXX", "Remotas", "Favoritos", "Continuar assistindo"),
            rows(side, R.id.tv_sidebar_category))
        // The first page holds 60 of the 70 Drama series.
        assertEquals(60, grid.adapter?.itemCount)
        // Scrolling to the last loaded row loads the remaining 10.
        grid.scrollToPosition(59); idle(20)
        assertEquals(70, grid.adapter?.itemCount)
        side.row(R.id.tv_sidebar_category, "Favoritos").performClick()
        assertEquals(listOf("Drama 3"), rows(grid, R.id.tv_name))
        // A category with no local series loads from the server; a pick made meanwhile keeps the grid.
        xtream = mapOf("get_series" to """[{"name":"Remota 1","series_id":301,"category_id":"3"}]""")
        set(s, "dns", dns); set(s, "user", "u"); set(s, "pass", "p")
        // Request count of the Xtream mock before the remote pick.
        val asked = servers[0].requestCount
        val remote = side.row(R.id.tv_sidebar_category, "Remotas")
        val favourites = side.row(R.id.tv_sidebar_category, "Favoritos")
        // The favourites pick follows before the server answers.
        remote.performClick(); favourites.performClick()
        waitFor("series request") { servers[0].requestCount > asked }
        // Gives the server's reply time to arrive; the late result must not replace the favourites
        // grid.
        Thread.sleep(300); idle()
        assertEquals(listOf("Drama 3"), rows(grid, R.id.tv_name))
        side.row(R.id.tv_sidebar_category, "Continuar assistindo").performClick()
        assertEquals(listOf("Drama 5"), rows(grid, R.id.tv_name))
        // A series with saved progress shows its progress strip.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById<View>(R.id.view_progress_bottom).visibility)
        side.row(R.id.tv_sidebar_category, "Adultos XXX").performClick()
        val pin = latest() as AlertDialog
        // The PIN dialog has a single field, and with no stored PIN 0000 opens it.
        edits(pin.window!!.decorView).single().setText("0000")
        pin.click(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Séries > Adultos XXX", s.text(R.id.tv_series_category_path))
        assertEquals(listOf("Hot 1"), rows(grid, R.id.tv_name))

        // Opened on the restricted category (as onCreate does it): nothing shows, on resume either, before the PIN.
        val r = seriesScreen("9")
        // The screen is opened on the restricted category; the PIN success loads it, and a cancel
        // finishes the screen.
        call(r, "showPasswordDialog", { call(r, "loadSeriesForCategory", "9", false) }, { r.finish() })
        val restricted = r.rv(R.id.rv_series_list)
        controllers.last().start() // the guard clears the session here, so the catalogue is filled in again
        series(); controllers.last().resume()
        // Resuming shows nothing before the PIN is given.
        assertEquals(0, restricted.adapter?.itemCount)
        val restrictedPin = latest() as AlertDialog
        edits(restrictedPin.window!!.decorView).single().setText("0000")
        restrictedPin.click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("Hot 1"), rows(restricted, R.id.tv_name))

        // Movies: "0" lists every movie outside the adult categories; a pick opens the details.
        val m = behind(MovieCategoryActivity::class.java, intent(MovieCategoryActivity::class.java, "CATEGORY_ID" to "0", "CATEGORY_NAME" to "Todos"))
        catalogue()
        // One setup call runs what this screen's onCreate does after the check.
        call(m, "setupScreen")
        assertEquals("Filmes > Todos", m.text(R.id.tv_movie_category_path))
        val movieGrid = m.rv(R.id.rv_movie_list)
        // "0" lists every movie in input order, leaving out the one in the adult category.
        assertEquals(listOf("Filme A", "Filme B", "Desenho C"), rows(movieGrid, R.id.tv_name))
        movieGrid.getChildAt(0).performClick()
        // A pick opens the details with that movie's stream id.
        assertEquals(11, started(m).getIntExtra("STREAM_ID", -1))

        // Kids: the kids category only.
        val k = behind(KidsCategoryActivity::class.java)
        catalogue()
        call(k, "setupScreen")
        // Only the movie in category "5", named "Infantil", is shown.
        assertEquals(listOf("Desenho C"), rows(k.rv(R.id.rv_kids_movies), R.id.tv_name))

        // Novelas: the novela categories in the sidebar, the one MainActivity sent selected, its series in the grid.
        val n = behind(NovelasCategoryActivity::class.java, intent(NovelasCategoryActivity::class.java, "CATEGORY_ID" to "2"),
            R.layout.activity_series_category)
        series()
        // A second novela category is put in front, so the selection below must come from
        // CATEGORY_ID "2", not from position.
        DataHolder.seriesCategories = listOf(Category("8", "Novelas Turcas")) + DataHolder.seriesCategories
        bind(n, "rvCategories" to R.id.rv_series_categories_list, "rvSeries" to R.id.rv_series_list, "tvPath" to R.id.tv_series_category_path)
        set(n, "progressBar", ProgressBar(n))
        // The same filter the screen applies picks the novela categories.
        val novelaCategories = DataHolder.seriesCategories.filter { CategoryNameUtils.categoryNameLooksLikeNovela(it.categoryName) }
        // Sidebar first, then the initial pick from the intent's CATEGORY_ID.
        call(n, "setupSidebar", novelaCategories); call(n, "selectInitialCategory", novelaCategories)
        // A layout manager is needed for rows to be laid out and read.
        n.rv(R.id.rv_series_list).layoutManager = GridLayoutManager(n, 5)
        assertEquals("Novelas > Novelas Brasileiras", n.text(R.id.tv_series_category_path))
        assertEquals(listOf("Novela 1"), rows(n.rv(R.id.rv_series_list), R.id.tv_name))
        n.rv(R.id.rv_series_categories_list).row(R.id.tv_category_name, "Novelas Turcas").performClick()
        assertEquals("Novelas > Novelas Turcas", n.text(R.id.tv_series_category_path))
        // No series belongs to category "8", so the grid is empty.
        assertEquals(emptyList<String>(), rows(n.rv(R.id.rv_series_list), R.id.tv_name))
    }

    @Test
    fun job22_globalSearchOverMoviesSeriesAndChannels() {
        val a = behind(SearchActivity::class.java, layout = R.layout.activity_search)
        DataHolder.liveCategories = listOf(Category("10", "Abertos"), Category("30", "Adultos"))
        // The "Hot" channel sits in the adult live category "30" and must never be listed.
        DataHolder.liveStreams = listOf(LiveStream("Globo HD", 101, null, categoryId = "10"), LiveStream("Globo Hot", 301, null, categoryId = "30"))
        // This movie has no container; its launch below still carries "mp4".
        catalogue(); DataHolder.allMovies += VodStream("O Globo de Ouro", 15, null, null, null, "1")
        DataHolder.allSeries = listOf(SeriesStream("Globoplay Série", 7, null, "1"))
        bind(a, "etSearch" to R.id.et_search, "rvResults" to R.id.rv_search_results, "tvTotal" to R.id.tv_total_results,
            "keyboardGrid" to R.id.keyboard_grid, "leftPanel" to R.id.left_panel, "rightPanel" to R.id.right_panel, "tvHeader" to R.id.tv_search_header)
        val results = a.rv(R.id.rv_search_results)
        // The screen's inner adapter is created here and stored in its private field.
        results.layoutManager = GridLayoutManager(a, 6); results.adapter = a.SearchAdapter().also { set(a, "adapter", it) }
        // The keyboard is set up, search data is prepared in the background, and then the text
        // watcher is attached.
        call(a, "setupKeyboard"); call(a, "prepareSearchDataAsync"); call(a, "configureSearchField")
        // Typing triggers the search through the field configured above.
        a.findViewById<EditText>(R.id.et_search).setText("globo")
        // Three results out of three once the prepared data is ready.
        waitFor("results") { a.text(R.id.tv_total_results) == "Mostrando 3/3" }
        // Names starting with the query first, shorter first; the adult channel never.
        assertEquals(listOf("Globo HD", "Globoplay Série", "O Globo de Ouro"), rows(results, R.id.tv_name))
        results.getChildAt(0).performClick()
        // A channel result opens with PLAY_CHANNEL_ID set.
        assertEquals(101, started(a).getIntExtra("PLAY_CHANNEL_ID", -1))
        results.getChildAt(1).performClick()
        assertEquals(7, started(a).getIntExtra("SERIES_ID", -1))
        results.getChildAt(2).performClick()
        // The movie with no container is launched with "mp4".
        assertEquals("mp4", started(a).getStringExtra("CONTAINER"))
    }

    @Test
    fun job23_historyAndFavourites() {
        val a = behind(HistoryActivity::class.java, layout = R.layout.activity_history)
        // Three history entries of three types are added, with Série X last.
        HistoryManager.addToHistory(app, HistoryItem(11, "Filme A", null, ContentType.VOD, container = "mkv", categoryId = "1"))
        HistoryManager.addToHistory(app, HistoryItem(101, "Globo HD", null, ContentType.LIVE))
        HistoryManager.addToHistory(app, HistoryItem(7, "Série X", null, ContentType.SERIES))
        // Série X is also made a favourite for the favourites view.
        HistoryManager.toggleFavorite(app, HistoryItem(7, "Série X", null, ContentType.SERIES))
        bind(a, "rvContent" to R.id.rv_history_content, "tvTitle" to R.id.tv_page_title, "tvTotal" to R.id.tv_total_count,
            "btnHistory" to R.id.btn_side_history, "btnFavorites" to R.id.btn_side_favorites)
        val grid = a.rv(R.id.rv_history_content).apply { layoutManager = GridLayoutManager(a, 5) }
        call(a, "showHistory")
        assertEquals("Histórico", a.text(R.id.tv_page_title))
        // The live channel is not counted; only the movie and the series are shown.
        assertEquals("Total 2", a.text(R.id.tv_total_count))
        // Newest first: Série X was added after Filme A.
        assertEquals(listOf("Série X", "Filme A"), rows(grid, R.id.tv_name))
        grid.getChildAt(1).performClick()
        // A movie opens with the container stored in its history entry.
        assertEquals("mkv", started(a).getStringExtra("CONTAINER"))

        call(a, "showFavorites")
        assertEquals("Meus Favoritos", a.text(R.id.tv_page_title))
        assertTrue(a.findViewById<View>(R.id.btn_side_favorites).isSelected)
        assertEquals(listOf("Série X"), rows(grid, R.id.tv_name))
        grid.getChildAt(0).performClick()
        // A series favourite opens the series details screen.
        assertEquals(SeriesDetailsActivity::class.java.name, started(a).component?.className)
    }

    @Test
    fun job24_settingsAndCategoryOrder() {
        val a = behind(SettingsActivity::class.java, layout = R.layout.activity_settings)
        bind(a, "tvGroupingStatus" to R.id.tv_grouping_status, "tvQualityStatus" to R.id.tv_quality_status, "tvStartTabStatus" to R.id.tv_start_tab_status)
        call(a, "refreshGroupingStatus"); call(a, "refreshQualityStatus"); call(a, "refreshStartTabStatus")
        // With nothing saved, the start tab is CANAIS.
        assertEquals("CANAIS", a.text(R.id.tv_start_tab_status))

        call(a, "showChangePasswordDialog")
        val pin = latest() as AlertDialog
        // The two fields take the current PIN (the default 0000) and the new one.
        edits(pin.window!!.decorView).zip(listOf("0000", "1234")).forEach { (e, t) -> e.setText(t) }
        pin.click(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Senha alterada com sucesso!", ShadowToast.getTextOfLatestToast())
        assertEquals("1234", app.getSharedPreferences("APP_PREFS", 0).getString("ADULT_PASS", null))

        val grouping = ChannelGroupingManager.isGroupingEnabled(app)
        // Toggling both flips the stored switch and refreshes the status text.
        call(a, "toggleGrouping")
        assertEquals(!grouping, ChannelGroupingManager.isGroupingEnabled(app))
        assertEquals(if (grouping) "Desativado" else "Ativado", a.text(R.id.tv_grouping_status))

        call(a, "showQualityPicker")
        // Item 2 of the quality list is FHD.
        shadowOf((latest() as AlertDialog).listView).performItemClick(2); idle()
        assertEquals(ChannelGroupingManager.Quality.FHD, ChannelGroupingManager.getPreferredQuality(app))
        assertEquals(ChannelGroupingManager.Quality.FHD.label, a.text(R.id.tv_quality_status))

        call(a, "showStartTabPicker")
        // Item 3 of the start-tab list is the series tab.
        shadowOf((latest() as AlertDialog).listView).performItemClick(3); idle()
        assertEquals(MainStartTabManager.TAB_SERIES, MainStartTabManager.getStartTabKey(app))
        assertEquals("SÉRIES", a.text(R.id.tv_start_tab_status))

        // A file in a subdirectory of the cache dir, so clearing has to reach nested files.
        val cached = File(a.cacheDir, "img/x.bin").apply { parentFile!!.mkdirs(); writeText("x") }
        call(a, "clearAppCache")
        assertFalse(cached.exists())
        assertEquals("Cache limpo com sucesso!", ShadowToast.getTextOfLatestToast())

        // Category order: move down and hide, saved through CategoryPreferencesManager.
        val o = behind(CategoryOrderActivity::class.java)
        val live = listOf(Category("1", "Esportes"), Category("2", "Notícias"), Category("3", "Filmes"))
        DataHolder.liveCategories = live
        call(o, "setupScreen")
        // The screen's private container, one row per category.
        val list = o.javaClass.getDeclaredField("list").apply { isAccessible = true }.get(o) as ViewGroup
        // Within a row, child 0 is the label, child 2 moves the row down and child 3 toggles
        // hiding, as used below.
        fun row(i: Int) = list.getChildAt(i) as ViewGroup
        fun labels() = (0 until list.childCount).map { (row(it).getChildAt(0) as TextView).text.toString() }
        assertEquals(listOf("Esportes", "Notícias", "Filmes"), labels())
        // Moving Esportes down swaps it with Notícias.
        row(0).getChildAt(2).performClick()
        assertEquals(listOf("Notícias", "Esportes", "Filmes"), labels())
        (row(2).getChildAt(3) as TextView).also { assertEquals("Ocultar", it.text.toString()) }.performClick()
        assertEquals("Mostrar", (row(2).getChildAt(3) as TextView).text.toString())
        // The saved order puts Notícias before Esportes, and hidden Filmes is left out.
        assertEquals(listOf(live[1], live[0]), CategoryPreferencesManager.apply(app, CategoryPreferencesManager.TYPE_LIVE, live))
    }

    @Test
    fun job25_footballDaysTableGameDialogAndAlarm() {
        // A game 30 minutes ahead, soon enough to be offered for watching and late enough to
        // schedule.
        val soon = System.currentTimeMillis() + 30 * 60_000
        // Builds a feed game at the given instant, split into local date and HH:mm.
        fun jogo(at: Long, casa: String, fora: String, canal: String) = SimpleDateFormat("yyyy-MM-dd|HH:mm", Locale.getDefault()).format(Date(at))
            .split("|").let { (d, h) -> """{"data":"$d","hora":"$h","liga":"Série A","timeCasa":"$casa","timeFora":"$fora","canal":"$canal"}""" }
        // Listens on the port of the app's configured football URL. "/jogos" with dia=amanha
        // returns tomorrow's game, plain "/jogos" returns today's, and "/classification" returns
        // the table.
        server(URI(PanelRuntimeConfig.footballUrl(app, "")).port) { r ->
            when (r.requestUrl?.encodedPath) {
                "/jogos" -> if (r.requestUrl?.queryParameter("dia") == "amanha") """{"jogos":[${jogo(soon + 86_400_000, "Grêmio", "Inter", "Premiere")}]}"""
                    else """{"jogos":[${jogo(soon, "Flamengo", "Palmeiras", "ESPN")}]}"""
                "/classification" -> """{"classificacao":[{"posicao":"1","time":"Botafogo","jogos":"38","saldo":"20","pontos":"79"}]}"""
                else -> null
            }
        }
        val a = behind(FutebolActivity::class.java, layout = R.layout.activity_futebol)
        // A divider whose name has no letters is no match for any game.
        DataHolder.liveStreams = listOf(LiveStream("-----", 100, null, categoryId = "10"),
            LiveStream("ESPN HD", 101, null, categoryId = "10"), LiveStream("SporTV", 103, null, categoryId = "10"))
        // Fields onCreate would set before loading.
        bind(a, "rvJogos" to R.id.rv_jogos, "progressBar" to R.id.pb_futebol, "tvEmpty" to R.id.tv_futebol_empty,
            "tvToday" to R.id.tv_futebol_today, "notificationBadge" to R.id.notification_badge)
        call(a, "setupRecyclerView")
        val rv = a.rv(R.id.rv_jogos)
        // Loads a mode and waits until the list holds one row whose given TextView shows first.
        fun show(mode: String, id: Int, first: String) {
            call(a, "loadMode", mode)
            waitFor(mode) { rv.adapter?.itemCount == 1 && rows(rv, id) == listOf(first) }
        }
        show("tomorrow", R.id.tv_time_casa, "Grêmio")
        show("table", R.id.tv_time, "Botafogo")
        show("today", R.id.tv_time_casa, "Flamengo")

        // Starts in 30 minutes on a listed channel: watch and schedule are offered.
        rv.getChildAt(0).performClick()
        val game = latest()
        // A game starting within the hour on a listed channel is offered for watching.
        assertEquals("Disponível para assistir agora.", game.findViewById<TextView>(R.id.tv_dialog_status).text.toString())
        game.findViewById<View>(R.id.btn_dialog_schedule).performClick()
        // Scheduling stores one entry titled home team x away team.
        assertEquals("Flamengo x Palmeiras", ScheduleManager.getSchedules(app).single().programTitle)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // The alarm fires at the game time truncated to the whole minute.
        assertEquals(soon / 60_000 * 60_000, alarm.triggerAtTime)
        // Runs the receiver with the exact intent the alarm holds, as the system would on firing.
        FootballScheduleReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        val open = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component?.className)
        // The game's "ESPN" channel hint matched "ESPN HD", id 101, and its category "10" is
        // passed along.
        assertEquals(101, open.getIntExtra(MainActivity.EXTRA_OPEN_CHANNEL_ID, -1))
        assertEquals("10", open.getStringExtra(MainActivity.EXTRA_OPEN_CATEGORY_ID))

        // A hint naming several channels matches any one of them.
        assertEquals(101, (call(a, "findChannelForGame", Jogo(canal = "Premiere / ESPN")) as LiveStream?)?.streamId)

        rv.getChildAt(0).performClick()
        // Watch opens the channel and closes the football screen.
        latest().findViewById<View>(R.id.btn_dialog_watch).performClick()
        assertEquals(101, started(a).getIntExtra(MainActivity.EXTRA_OPEN_CHANNEL_ID, -1))
        assertTrue(a.isFinishing)
    }

    @Test
    fun job26_schedulesAndLiveScheduleList() {
        // A football schedule and a plain programme, with the football one earlier.
        ScheduleManager.add(app, ScheduledProgram(101, "ESPN HD", null, "Flamengo x Palmeiras", "16:00", "", 1_700_000_000, channelCategoryId = "10", scheduleType = "football"))
        ScheduleManager.add(app, ScheduledProgram(201, "NewsTV", null, "Jornal", "20:00", "", 1_700_010_000))
        val a = behind(SchedulesActivity::class.java, layout = R.layout.activity_schedules)
        bind(a, "rvSchedules" to R.id.rv_schedules, "layoutEmpty" to R.id.layout_empty_schedules)
        val rv = a.rv(R.id.rv_schedules).apply { layoutManager = LinearLayoutManager(a) }
        call(a, "loadSchedules")
        // Football entries are titled with a ball emoji in front.
        assertEquals(listOf("⚽ Flamengo x Palmeiras", "Jornal"), rows(rv, R.id.tv_schedule_title))
        // Removal asks for confirmation first.
        rv.row(R.id.tv_schedule_title, "Jornal").findViewById<View>(R.id.btn_remove_schedule).performClick()
        (latest() as AlertDialog).click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("⚽ Flamengo x Palmeiras"), rows(rv, R.id.tv_schedule_title))
        rv.getChildAt(0).performClick()
        val open = started(a)
        // Tapping a schedule opens its channel with that channel's category.
        assertEquals(101, open.getIntExtra("extra_open_channel_id", -1))
        assertEquals("10", open.getStringExtra("extra_open_category_id"))
        rv.getChildAt(0).findViewById<View>(R.id.btn_remove_schedule).performClick()
        (latest() as AlertDialog).click(DialogInterface.BUTTON_POSITIVE)
        // With the last schedule removed, the empty layout shows.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layout_empty_schedules).visibility)

        // The live schedule list (ScheduleActivity), earliest first; a removed entry goes.
        val h = 3_600_000L
        // toggle adds an item that is absent; "b" is added before "a".
        LiveScheduleManager.toggle(app, LiveScheduleItem("b", "NewsTV", 201, "Novela", 5 * h, 6 * h))
        LiveScheduleManager.toggle(app, LiveScheduleItem("a", "ESPN HD", 101, "Jogo", 2 * h, 4 * h))
        val l = behind(ScheduleActivity::class.java, layout = R.layout.activity_schedule)
        call(l, "renderItems")
        val box = l.findViewById<ViewGroup>(R.id.schedule_list_container)
        fun titles() = (0 until box.childCount).map { box.getChildAt(it).findViewById<TextView>(R.id.tv_schedule_title).text.toString() }
        // Listed by start time, 2 h before 5 h, not in insertion order.
        assertEquals(listOf("Jogo", "Novela"), titles())
        val fmt = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault())
        // Each row shows start and end as "dd/MM HH:mm" joined by " - ".
        assertEquals("${fmt.format(Date(2 * h))} - ${fmt.format(Date(4 * h))}", box.getChildAt(0).findViewById<TextView>(R.id.tv_schedule_time).text.toString())
        assertEquals(View.GONE, l.findViewById<View>(R.id.tv_schedule_empty).visibility)
        // Here removal needs no confirmation and drops the entry from the store.
        box.getChildAt(0).findViewById<View>(R.id.btn_remove_schedule).performClick()
        assertEquals(listOf("Novela"), titles())
        assertFalse(LiveScheduleManager.isScheduled(app, "a"))
    }
}
