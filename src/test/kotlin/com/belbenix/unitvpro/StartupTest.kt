/*
 * Drives the app's start-up screens under Robolectric against local MockWebServer instances that
 * play the panel and the Xtream server, then checks screen text, started intents,
 * SharedPreferences and the shared DataHolder singleton. The server helpers route each request by
 * its "action" query parameter. Private Splash fields and methods are reached by reflection.
 * Background network work is awaited by polling in real time while the paused main looper is
 * advanced. Each test starts from a reset DataHolder and ends by destroying its activities,
 * shutting its servers and resetting again, so state does not carry over. Timed behaviour such as
 * polling intervals and delays is simulated by idling the looper for the stated milliseconds.
 */
package com.belbenix.unitvpro

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.net.InetAddress
import java.net.URI
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Jobs 1–7: start-up and access. Splash stops at the licence check (job 1 shows it); the other Splash jobs
 * begin behind it, in the state a passed check and purchase key leave (licenseBootstrapComplete), and run
 * Splash's own private steps against MockWebServer stand-ins for the panel (on the address assets/data.json
 * gives) and the Xtream server.
 */
@RunWith(RobolectricTestRunner::class)
class StartupTest {
    /**
     * A getter rather than a stored value, so each access reads the application Robolectric set up
     * for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every MockWebServer started through server() is added here so tearDown can shut it down,
     * including the panel and dead servers.
     */
    private val servers = mutableListOf<MockWebServer>()
    /**
     * Controllers of the activities a test builds; tearDown pauses, stops and destroys each one.
     */
    private val ctls = mutableListOf<ActivityController<*>>()

    private val catalogue = mapOf(
        "get_live_categories" to """[{"category_id":"1","category_name":"Canais Globo"},{"category_id":"2","category_name":"Esportes"}]""",
        "get_vod_categories" to """[{"category_id":"10","category_name":"Lançamentos 2026"}]""",
        "get_series_categories" to """[{"category_id":"20","category_name":"Séries Globoplay"}]""",
        "get_live_streams" to """[{"stream_id":101,"name":"Globo SP HD","stream_icon":"channel.png","epg_channel_id":"globo.sp","category_id":"1"},
            {"stream_id":201,"name":"SporTV","category_id":"2"}]""",
        "get_vod_streams" to """[{"stream_id":1001,"name":"O Último Voo","stream_icon":"poster.png","backdrop_path":["backdrop.png"],"container_extension":"mp4","category_id":"10"}]""",
        "get_series" to """[{"series_id":3001,"name":"Fronteira Sul","cover":"cover.png","category_id":"20"}]""",
        "get_vod_info" to """{"info":{"plot":"Um piloto aposentado.","genre":"Drama","rating":"7.8","releasedate":"2026-03-12"},
            "movie_data":{"stream_id":1001,"container_extension":"mp4","name":"O Último Voo"}}""",
        "get_series_info" to """{"info":{"plot":"Uma delegada.","releaseDate":"2025-02-10"},"episodes":{"1":[
            {"id":"300101","episode_num":1,"title":"Fronteira Sul - S01E01","container_extension":"mkv","info":{"duration":"00:45:00"}}]}}""",
        "get_short_epg" to """{"epg_listings":[{"id":"7","epg_id":"globo.sp","title":"Sm9ybmFsIE5hY2lvbmFs","start":"2026-01-01 20:30:00",
            "end":"2026-01-01 21:15:00","start_timestamp":1767310200,"stop_timestamp":1767312900}]}"""
    )

    /** Login replies by account, as the Xtream server gives them (exp_date in Unix seconds: 31/12/2030 12:00 UTC). */
    private fun loginReply(user: String?) = when (user) {
        "demo" -> """{"user_info":{"username":"demo","status":"Active","exp_date":"1924948800","is_trial":"0"},"server_info":{"port":"8781"}}"""
        "vencido" -> """{"user_info":{"username":"vencido","status":"Expired","exp_date":"1782820800","is_trial":"1"}}"""
        else -> """{"user_info":{"auth":0}}"""
    }

    /**
     * The reply lambda gets the action query parameter and the recorded request. The action is
     * null when the URL has none, which is how login requests are told apart. Port 0 lets the
     * system pick a free port, and the panel passes the fixed port of its configured address
     * instead.
     */
    private fun server(port: Int = 0, reply: (action: String?, r: RecordedRequest) -> MockResponse) = MockWebServer().also { s ->
        s.dispatcher = object : Dispatcher() {
            // dispatch runs on MockWebServer's own threads, so anything the reply lambda reads,
            // such as a test's local flag, is read off the test thread.
            override fun dispatch(request: RecordedRequest) = reply(request.requestUrl?.queryParameter("action"), request)
        }
        s.start(InetAddress.getByName("127.0.0.1"), port)
        servers += s
    }

    /**
     * dispatch appends from server threads while tests read the list from the test thread, so a
     * copy-on-write list keeps reads from racing the writes.
     */
    private val panelPaths = java.util.concurrent.CopyOnWriteArrayList<String>()

    /** The panel stand-in listens where the app's panel address (assets/data.json) points; it logs the paths asked. */
    private fun panel(reply: (String?) -> String) =
        server(URI(PanelRuntimeConfig.panelUrl(app)).port) { a, r -> panelPaths += r.path; MockResponse().setBody(reply(a)) }

    /** An Xtream server with one catalogue; the login (no action) answers by account. Returns its address. */
    private fun xtream(s: MockWebServer = server { a, r ->
        MockResponse().setBody(if (a == null) loginReply(r.requestUrl?.queryParameter("username")) else catalogue[a] ?: "[]")
    }) = s.url("/").toString().trimEnd('/')

    /** The disk cache of one account, as a past sync left it. */
    private fun seedCache(dns: String, user: String, pass: String) {
        // The account key joins DNS, user and password with '|', the same form the sync test
        // expects after a real sync. The seeded category and channel differ from the catalogue, so
        // a test can tell cached data from fetched data.
        app.getSharedPreferences("app_cache_unitv", 0).edit().putString("cache_account_key", "$dns|$user|$pass")
            .putString("live_cat", """[{"category_id":"9","category_name":"Cache"}]""")
            .putString("live_streams", """[{"stream_id":909,"name":"Canal do Cache"}]""").commit()
    }

    /** DataHolder outlives a test: each starts and leaves it as a fresh start would. */
    @Before fun reset() = DataHolder.run {
        // loginType goes back to "USER" because a panel config can switch it to "MAC", and
        // maintenance is cleared so no test starts with it active.
        clearStreamingData(); loginType = "USER"; maintenance = null; tabsVisibility = null; isPanelConfigLoaded = false
        appName = null; appLogoUrl = null; loginBackgroundUrl = null; splashBackgroundUrl = null
        // purchaseKeyLoaded is reset with the key so the next start has to load the key again.
        purchaseKey = null; purchaseKeyLoaded = false
    }

    @After fun tearDown() {
        // The maintenance test destroys its own controller, so a second pause/stop/destroy there
        // could throw. runCatching keeps one failure from skipping the remaining controllers and
        // the server shutdown below.
        ctls.forEach { runCatching { it.pause().stop().destroy() } }
        servers.forEach { it.shutdown() }
        // Reset again so DataHolder changes made here do not reach the next test class, which
        // starts without this class's @Before.
        reset()
    }

    /**
     * Advances the paused main looper's clock by ms and runs the tasks due by then. With 0 it runs
     * only tasks that are already due, such as callbacks posted from network threads.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Network work runs on real threads, so this loops in real time. Each pass sleeps 20 ms, then
     * idles the looper to deliver posted callbacks before testing cond again. On timeout, check
     * throws IllegalStateException naming what was awaited.
     */
    private fun waitFor(what: String, timeoutMs: Long = 5000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20); idle()
        }
    }

    /**
     * Writes a private field declared on the object's own class, as used for Splash's licence
     * flags.
     */
    private fun set(a: Any, name: String, value: Any?) =
        a.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(a, value)

    /**
     * Matches only on name and argument count, not parameter types, and takes the first declared
     * match. The Kotlin arguments are passed through as they are.
     */
    private fun call(a: Any, name: String, vararg args: Any?): Any? =
        a.javaClass.declaredMethods.first { it.name == name && it.parameterCount == args.size }
            .apply { isAccessible = true }.invoke(a, *args)

    /**
     * peek does not consume the intent, so waitFor loops and later asserts can read the same one
     * repeatedly. nextStartedActivity, used further down, does consume it.
     */
    private fun started(a: android.app.Activity): Intent? = shadowOf(a).peekNextStartedActivity()
    private fun opened(a: android.app.Activity) = started(a)?.component?.className
    /**
     * Reads the Splash status line, the main thing the Splash tests observe.
     */
    private fun SplashActivity.status() = findViewById<TextView>(R.id.tv_splash_status).text.toString()
    /**
     * The preferences where a successful login stores DNS, USER, PASS and EXPIRY_DATE.
     */
    private fun xtreamPrefs() = app.getSharedPreferences("XTREAM_PREFS", 0)

    /** Splash as the licence check leaves it; then, for the jobs behind it, as a passed check and key leave it. */
    private fun splash(behindTheCheck: Boolean = true): SplashActivity {
        // setup() runs create, start and resume, so Splash has already run its start-up path when
        // get() returns.
        val s = Robolectric.buildActivity(SplashActivity::class.java).setup().also { ctls += it }.get()
        // Every Splash built here must first settle on the integrity error, the point where the
        // licence check stops it.
        assertEquals("Erro de integridade do aplicativo.", s.status())
        // Clearing the rejection and marking the bootstrap complete puts Splash in the passed
        // state without a real validation. Private steps can then be invoked directly.
        if (behindTheCheck) { set(s, "licenseRejected", false); set(s, "licenseBootstrapComplete", true) }
        return s
    }

    @Test
    fun splashStopsAtTheIntegrityCheck() {
        // The panel answers "{}" to everything; the test only counts whether it is asked at all.
        val panel = panel { "{}" }
        // The validation endpoint is not trusted in this setup, so Splash cannot pass its check.
        assertFalse(SecureConfig.isValidationEndpointTrusted())
        val s = splash(behindTheCheck = false)
        // Nothing past the check runs: no panel request, no 45 s fallback, no screen opened.
        idle(60_000); Thread.sleep(200); idle()
        assertEquals(0, panel.requestCount)
        assertNull(started(s))
        assertEquals("Erro de integridade do aplicativo.", s.status())
    }

    @Test
    fun macActivationWaitsForThePanelThenLogsInWithTheReturnedAccount() {
        val xt = xtream()
        // Read by the panel's dispatcher thread on each check_mac, so flipping it changes the next
        // reply.
        var active = false
        val panel = panel { a ->
            if (a == "check_mac" && active) """{"active":true,"username":"demo","password":"demo123","dns":"$xt"}"""
            else """{"active":false,"message":"Aguardando ativação"}"""
        }
        val s = splash()
        // Invoked by reflection because the MAC flow is private to Splash.
        call(s, "startMacAccessFlow")
        waitFor("first check") { s.status() == "Aguardando..." }
        // takeRequest returns the first recorded request; its path must carry the URL-encoded MAC
        // of this device.
        assertEquals("/api.php?action=check_mac&mac=" + java.net.URLEncoder.encode(MainActivity.getMacAddress(app), "UTF-8"),
            panel.takeRequest().path)
        // Not active yet: it keeps polling every 10 s and waits.
        idle(10_000); waitFor("second check") { panel.requestCount == 2 && s.status() == "Aguardando..." }
        assertNull(started(s))

        active = true
        // Ten more seconds bring the third check, which now reports the account as active.
        idle(10_000)
        waitFor("login with the returned account, then the catalogue sync") { s.status().startsWith("Sincronizando... (") }
        // EXPIRY_DATE holds the demo reply's Unix-seconds exp_date rendered as day/month/year.
        assertEquals(listOf(xt, "demo", "demo123", "31/12/2030"),
            listOf("DNS", "USER", "PASS", "EXPIRY_DATE").map { xtreamPrefs().getString(it, null) })
        // First check, second after 10 s, third active: three requests in all, with none after the
        // login.
        assertEquals(3, panel.requestCount) // polling stopped before the login
    }

    @Test
    fun savedAccountWarmStartsFromCacheAndLogsInSilentlyOnTheNextDns() {
        // Every request to this server is cut at connect, so any login sent to it fails.
        val dead = server { _, _ -> MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) }
        val deadDns = xtream(dead); val liveDns = xtream()
        // List order decides the fallback: the dead DNS is tried first, the live one next.
        UnitVApp.instance.dnsManager.setDnsList(listOf(deadDns, liveDns))
        xtreamPrefs().edit().putString("DNS", deadDns).putString("USER", "demo").putString("PASS", "demo123").commit()
        // The cache is keyed to the dead DNS, matching the saved account, so it counts as that
        // account's cache.
        seedCache(deadDns, "demo", "demo123")

        val s = splash()
        call(s, "startMacAccessFlow")
        // The catalogue of the saved account is back from disk before any request.
        assertEquals(listOf("Canal do Cache"), DataHolder.liveStreams.map { it.name })
        assertEquals(listOf(Category("9", "Cache")), DataHolder.liveCategories)
        assertTrue(DataHolder.isDataLoaded)
        // The status while the saved account is being prepared, before the delayed login runs.
        assertEquals("Preparando acesso salvo...", s.status())

        // 450 ms later the silent login: the first DNS is dead, so the next one of the list is used.
        idle(450)
        // The saved DNS moves to the live server only after the login there succeeds.
        waitFor("login on the next DNS") { xtreamPrefs().getString("DNS", null) == liveDns }
        assertEquals(liveDns, UnitVApp.instance.dnsManager.currentDns)
        assertEquals("demo", xtreamPrefs().getString("USER", null))
        // Main opens at the latest 22 s after the sync starts.
        waitFor("sync") { s.status().startsWith("Sincronizando... (") }
        // 22 s of looper time is the upper bound after which Main must open whether or not the
        // sync finished.
        idle(22_000)
        assertEquals(MainActivity::class.java.name, opened(s))
    }

    @Test
    fun catalogueSyncLoadsTheSixListsCachesThemAndOpensMain() {
        val xtServer = server { a, r ->
            MockResponse().setBody(if (a == null) loginReply(r.requestUrl?.queryParameter("username")) else catalogue[a] ?: "[]")
        }
        val xt = xtream(xtServer)
        val s = splash()
        // Calls Splash's private login with DNS, user, password and a false flag, skipping the MAC
        // flow.
        call(s, "performLogin", xt, "demo", "demo123", false)
        // A linked set keeps first-seen order and drops repeats, so each status counts once
        // however many loop passes sample it.
        val statuses = linkedSetOf<String>()
        waitFor("Main", 25_000) { statuses += s.status(); opened(s) != null }
        assertEquals(MainActivity::class.java.name, opened(s))
        // The six sync steps must each be seen, in order, with no other "Sincronizando" status
        // among them.
        assertEquals((1..6).map { "Sincronizando... ($it/6)" }, statuses.filter { it.startsWith("Sincronizando") })
        assertTrue(DataHolder.isDataLoaded)

        // The login and the six lists parse into the models.
        assertEquals(listOf(null) + listOf("get_live_categories", "get_vod_categories", "get_series_categories",
            "get_live_streams", "get_vod_streams", "get_series"),
            (1..7).map { xtServer.takeRequest().requestUrl?.queryParameter("action") })
        // Category ids stay strings as in the reply.
        assertEquals(listOf(Category("1", "Canais Globo"), Category("2", "Esportes")), DataHolder.liveCategories)
        assertEquals(listOf(Category("10", "Lançamentos 2026")), DataHolder.vodCategories)
        assertEquals(listOf(Category("20", "Séries Globoplay")), DataHolder.seriesCategories)
        assertEquals(LiveStream("Globo SP HD", 101, "channel.png", "globo.sp", "1"), DataHolder.liveStreams[0])
        // Fields missing from the reply come out as null in the model.
        assertEquals(LiveStream("SporTV", 201, null, null, "2"), DataHolder.liveStreams[1])
        // backdrop_path is a JSON array and maps to a list.
        assertEquals(VodStream("O Último Voo", 1001, "poster.png", listOf("backdrop.png"), "mp4", "10"), DataHolder.allMovies.single())
        assertEquals(SeriesStream("Fronteira Sul", 3001, "cover.png", "20"), DataHolder.allSeries.single())

        // The disk cache holds them for this account.
        val cache = app.getSharedPreferences("app_cache_unitv", 0)
        // The disk cache is written after Main opens, so it is awaited rather than read at once.
        waitFor("disk cache") { cache.contains("cache_account_key") }
        assertEquals("$xt|demo|demo123", cache.getString("cache_account_key", null))
        assertTrue(cache.getString("series_streams", "")!!.contains("Fronteira Sul"))
        assertTrue(cache.getString("vod_streams", "")!!.contains("O Último Voo"))

        // VOD/series info and short EPG, as the details screens and the EPG ask them.
        val api = UnitVApp.instance.repository.getXtreamApi(xt)
        val vod = api.getVodInfo("demo", "demo123", "get_vod_info", 1001).execute().body()!!
        assertEquals(MovieData(1001, "mp4", "O Último Voo"), vod.movieData)
        // The VOD reply spells the key "releasedate" while the series reply uses "releaseDate";
        // both must land in releaseDate.
        assertEquals("2026-03-12", vod.info?.releaseDate)
        val series = api.getSeriesInfo("demo", "demo123", "get_series_info", 3001).execute().body()!!
        assertEquals("2025-02-10", series.info?.releaseDate)
        val ep = series.episodes!!["1"]!!.single()
        assertEquals(listOf("300101", "mkv", "00:45:00"), listOf(ep.id, ep.containerExtension, ep.info?.duration))
        var epg: ShortEpgResponse? = null
        // The EPG call answers through a callback from another thread, hence the wait.
        UnitVApp.instance.repository.getShortEpg(xt, "demo", "demo123", 101) { epg = it }
        waitFor("short EPG") { epg != null }
        val l = epg!!.epgListings!!.single()
        // The title is compared exactly as the server sent it; the timestamps must parse as Long.
        assertEquals(listOf<Any?>("Sm9ybmFsIE5hY2lvbmFs", 1767310200L, 1767312900L), listOf(l.title, l.startTimestamp, l.stopTimestamp))
    }

    @Test
    fun loginScreenRefusesBadInputSavesAGoodAccountAndOpensMain() {
        val xt = xtream()
        panel { a -> if (a == "get_config") """{"login_type":"USER","dns":["$xt"]}""" else """{"active":false}""" }
        // Building the login screen makes it fetch the panel config, which sets the server list
        // the form logs in on.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().also { ctls += it }.get()
        // The panel's server list is where the form logs in.
        waitFor("panel DNS") { UnitVApp.instance.dnsManager.currentDns == xt }
        val user = login.findViewById<EditText>(R.id.et_user); val pass = login.findViewById<EditText>(R.id.et_password)
        val status = login.findViewById<TextView>(R.id.tv_loading_info_mac)
        val button = login.findViewById<View>(R.id.btn_login)

        // A password of only a space counts as empty, so no request is made.
        user.setText("demo"); pass.setText(" "); button.performClick()
        assertEquals("Preencha usuário e senha.", status.text.toString())
        // The "vencido" reply has status Expired, so the login is refused and nothing is saved.
        user.setText("vencido"); pass.setText("vencido123"); button.performClick()
        waitFor("refusal") { status.text.toString() == "Acesso negado. Verifique usuário e senha." }
        assertNull(started(login)); assertNull(xtreamPrefs().getString("USER", null))

        // MAC mode shows the MAC and asks the panel at once; the switch goes back to the form.
        val switch = login.findViewById<Button>(R.id.btn_switch_mode)
        switch.performClick()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.layout_mac_login).visibility)
        assertEquals(View.GONE, login.findViewById<View>(R.id.layout_user_login).visibility)
        assertEquals("Entrar com usuário", switch.text.toString())
        // Switching to MAC mode sends a check_mac request to the panel.
        waitFor("check_mac") { panelPaths.any { "check_mac" in it } }
        switch.performClick()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.layout_user_login).visibility)
        assertEquals("Entrar com MAC", switch.text.toString())

        // With the cache seeded for this exact account, the login shows the last sync step and
        // opens Main.
        seedCache(xt, "demo", "demo123")
        user.setText("demo"); pass.setText("demo123"); button.performClick()
        waitFor("Main") { opened(login) != null }
        assertEquals(MainActivity::class.java.name, opened(login))
        assertEquals("Sincronizando... (6/6)", status.text.toString())
        assertEquals(listOf(xt, "demo", "demo123"), listOf("DNS", "USER", "PASS").map { xtreamPrefs().getString(it, null) })
        // The login screen finishes once Main is opened.
        assertTrue(login.isFinishing)
    }

    @Test
    fun panelConfigIsAppliedAndMaintenanceScreenPollsUntilItEnds() {
        // Read by the panel dispatcher on each get_config, so changing it ends maintenance on the
        // next poll.
        var enabled = 1
        panel { a ->
            if (a != "get_config") "{}" else """{"app_name":"TV Teste","app_logo":"logo.png","login_background":"login.png","login_type":" mac",
                "tabs_visibility":{"anime":0},"dns":["http://127.0.0.1:8781","http://localhost:8781"],
                "maintenance":{"enabled":$enabled,"message":"Voltamos em instantes.","image":"${PanelRuntimeConfig.panelUrl(app)}m.png",
                "download_url":"http://127.0.0.1:8780/app.apk"}}"""
        }
        // The reply Splash gets reaches DataHolder and the server list.
        var config: ConfigResponse? = null
        // "AA:BB" stands as the MAC sent with the config request.
        UnitVApp.instance.repository.getPanelConfig("AA:BB") { config = it }
        waitFor("config") { config != null }
        // login_type " mac" ends up as "MAC", and with no splash background in the reply, the
        // splash background takes the login one.
        assertEquals(listOf("TV Teste", "logo.png", "login.png", "login.png", "MAC"), listOf(DataHolder.appName,
            DataHolder.appLogoUrl, DataHolder.loginBackgroundUrl, DataHolder.splashBackgroundUrl, DataHolder.loginType))
        // A 0 in tabs_visibility disables that tab.
        assertFalse(DataHolder.tabsVisibility!!.isEnabled("anime"))
        assertTrue(DataHolder.maintenance!!.isActive)
        // The first DNS of the reply becomes current, and both entries are kept.
        assertEquals("http://127.0.0.1:8781", UnitVApp.instance.dnsManager.currentDns)
        assertEquals(2, UnitVApp.instance.dnsManager.getDnsCount())

        val m = Robolectric.buildActivity(MaintenanceActivity::class.java).setup().also { ctls += it }.get()
        assertEquals("TV Teste", m.findViewById<TextView>(R.id.tv_maintenance_appname).text.toString())
        assertEquals("Voltamos em instantes.", m.findViewById<TextView>(R.id.tv_maintenance_message).text.toString())
        // The maintenance image is fetched from the panel, which logs its path.
        waitFor("image") { "/m.png" in panelPaths }
        val download = m.findViewById<Button>(R.id.btn_maintenance_download)
        assertEquals(View.VISIBLE, download.visibility)
        download.performClick()
        // nextStartedActivity consumes this intent, so the later started(m) checks see only what
        // comes after it.
        assertEquals("http://127.0.0.1:8780/app.apk", shadowOf(m).nextStartedActivity.dataString)
        // On a device with no app to open the link, the click leaves the screen up.
        shadowOf(app).checkActivities(true)
        download.performClick()
        // Restores the default so later starts are not checked against installed apps.
        shadowOf(app).checkActivities(false)

        // Every minute the panel is asked again; Splash opens once maintenance is over.
        val polls = { panelPaths.count { "get_config" in it } }
        // The count of 2 is the repository call above plus the first minute's poll.
        idle(60_000); waitFor("first poll") { polls() == 2 }
        // Maintenance is still active, so nothing is opened.
        Thread.sleep(300); idle(); assertNull(started(m))
        enabled = 0
        idle(60_000); waitFor("Splash") { started(m) != null }
        assertEquals(SplashActivity::class.java.name, opened(m))
        // Splash starts as a new task that clears the old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, started(m)!!.flags)

        // The finished screen polls no more.
        ctls.last().pause().stop().destroy()
        // The count once the screen is destroyed; two more minutes must not add to it.
        val asked = polls()
        idle(120_000); Thread.sleep(300); idle()
        assertEquals(asked, polls())
    }

    @Test
    fun guardedScreenLogsOutAndLicenceValidationRefuses() {
        // A redirect left by an earlier test class keeps the guard's flag set: the sandbox drops its pending reset.
        RuntimeLicenseGuard::class.java.getDeclaredField("redirecting").apply { isAccessible = true }.setBoolean(RuntimeLicenseGuard, false)
        // A saved account, server list, loaded catalogue and purchase key: the logged-in state the
        // guard must wipe.
        xtreamPrefs().edit().putString("DNS", "http://127.0.0.1:8781").putString("USER", "demo").putString("PASS", "demo123").commit()
        UnitVApp.instance.dnsManager.setDnsList(listOf("http://127.0.0.1:8781"))
        DataHolder.liveStreams = listOf(LiveStream("Globo SP HD", 101, null)); DataHolder.isDataLoaded = true
        DataHolder.purchaseKey = "KEY-123"

        // create() alone is enough for the guard to redirect to Login.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).create().also { ctls += it }.get()
        val next = shadowOf(settings).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        assertTrue(settings.isFinishing)
        // Logging out clears all of XTREAM_PREFS, not just the account keys.
        assertTrue(xtreamPrefs().all.isEmpty())
        assertTrue(DataHolder.liveStreams.isEmpty()); assertFalse(DataHolder.isDataLoaded); assertNull(DataHolder.purchaseKey)
        assertNull(UnitVApp.instance.dnsManager.currentDns)
        idle(1300) // the guard takes redirects again after 1.2 s

        // Validation refuses: a blank key at once; a key never validated gets no approval (the request
        // cannot even be built here, since the validation address decodes to no URL).
        val results = mutableListOf<Boolean>()
        // A blank key is refused through the callback.
        SecureLicenseClient.validate(app, " ") { results += it }
        waitFor("validation") { results.isNotEmpty() }
        runCatching { SecureLicenseClient.validate(app, "KEY-123") { results += it } }
        Thread.sleep(300); idle()
        // Only the blank key's refusal arrives; the second validation adds no result.
        assertEquals(listOf(false), results)
        // Even with expiry allowed, the gate does not approve a key that was never validated.
        assertFalse(LicenseGate.isValid(app, "KEY-123", allowExpired = true))
    }
}
