/*
 * Runs Robolectric unit tests against the app's rule-keeping objects and screens. The covered
 * rules are channel quality grouping, category order and hiding, adult detection and the PIN lock,
 * playback progress limits, purchase-key replies, EPG parsing and caching, search ranking, expiry
 * dates, DNS fallback, login retries and the football cards. Private members are reached by
 * reflection through call and field. Asynchronous callbacks are awaited by idling the main looper
 * in a polling loop. Shared singletons such as DataHolder and FutMemCache are set directly, and
 * the tests that touch them clear or reset them at the end.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The rules the jobs rest on, tested where the app keeps them. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * A getter rather than a stored value, so each use reads the application instance of the test
     * that is running.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Builds a LiveStream from just a name and a stream id, with null as its third argument, which
     * is all the grouping rules look at here.
     */
    private fun ch(name: String, id: Int) = LiveStream(name, id, null)

    /**
     * Picks the first declared method of the runtime class whose name and parameter count match,
     * without checking parameter types. Same-arity overloads are therefore ambiguous, and
     * inherited methods are not found. Private methods are made accessible before the call. An
     * exception thrown inside arrives wrapped by reflection.
     */
    private fun call(target: Any, name: String, vararg args: Any?): Any? =
        target.javaClass.declaredMethods.first { it.name == name && it.parameterCount == args.size }
            .apply { isAccessible = true }.invoke(target, *args)

    /**
     * Returns the accessible Field itself, not its value, so callers choose get or setBoolean.
     */
    private fun field(target: Any, name: String) = target.javaClass.getDeclaredField(name).apply { isAccessible = true }

    /** Idles the main looper until [get] gives a value, for up to 5 s. */
    private fun <T> await(get: () -> T?): T {
        // Wall-clock deadline, independent of the Robolectric looper clock, which idle() does not
        // advance.
        val end = System.currentTimeMillis() + 5000
        while (true) {
            // Runs the tasks posted to the main thread, so a callback the code under test posts
            // there has run before get() is checked.
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            // The check comes after get(), so a value that arrives on the last pass is still
            // returned; after that an IllegalStateException ends the test.
            check(System.currentTimeMillis() < end) { "nothing arrived within 5 s" }
            // Gives background threads, such as network callbacks, time to make progress between
            // polls.
            Thread.sleep(20)
        }
    }

    /** A guarded screen whose onCreate stops at the licence check; then the guard's redirect flag resets. */
    private fun <T : android.app.Activity> created(cls: Class<T>): T = Robolectric.buildActivity(cls).create().get()
        .also { shadowOf(Looper.getMainLooper()).idleFor(1300, TimeUnit.MILLISECONDS) }

    /**
     * Standard padded Base64 of the string's UTF-8 bytes, the form the EPG listings carry their
     * titles in.
     */
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    /**
     * Formats unix seconds as zero-padded local "HH:mm"; for example 9:05 becomes "09:05". This
     * matches how the EPG code shows times in the default time zone.
     */
    private fun hhmm(unixSeconds: Long) = Calendar.getInstance().apply { timeInMillis = unixSeconds * 1000 }
        .let { "%02d:%02d".format(it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE)) }

    /**
     * Input order is deliberately mixed, with NewsTV's FHD, HD and SD variants interleaved with
     * other channels, so that both group order and variant order are checked.
     */
    @Test
    fun channelGroupingJoinsQualityVariantsAndPicksThePreferredOne() {
        val channels = listOf(
            ch("NewsTV FHD", 1), ch("Sports HD", 2), ch("NewsTV [HD]", 3), ch("NewsTV SD", 4),
            ch("NewsHD", 5), ch("Cine FHD", 6), ch("Cine (HD)", 7)
        )
        // groupChannels reads the grouping switch and preferred quality from preferences through
        // ctx, so the same list groups differently after the setters below.
        var groups = ChannelGroupingManager.groupChannels(channels, ctx)
        // First-seen order of base names; a tag glued to the name ("NewsHD") is no quality.
        assertEquals(listOf("NewsTV", "Sports", "NewsHD", "Cine"), groups.map { it.baseName })
        // Variants come out ordered by tier, SD then HD then FHD, giving ids 4, 3 and 1 whatever
        // order they arrived in.
        assertEquals(listOf(4, 3, 1), groups[0].variants.map { it.streamId })
        // Default preference SD; a group without SD shows its lowest tagged tier.
        assertEquals(listOf(4, 2, 5, 7), groups.map { it.representative.streamId })

        // The preference persists, so the next call picks differently. NewsTV takes FHD id 1,
        // while Sports (HD only, id 2) and the untagged NewsHD (id 5) keep their only entry. Cine
        // now takes FHD id 6 where the SD preference had fallen back to HD id 7.
        ChannelGroupingManager.setPreferredQuality(ctx, ChannelGroupingManager.Quality.FHD)
        groups = ChannelGroupingManager.groupChannels(channels, ctx)
        assertEquals(listOf(1, 2, 5, 6), groups.map { it.representative.streamId })

        // The quality selector of a grouped row (a copy named by its base name) offers every variant.
        val row = groups[0].representative.copy(name = groups[0].baseName)
        // The lookup matches the row by its base name against the full ungrouped list, so all
        // three NewsTV entries come back even though the row is a single copy.
        val variants = ChannelGroupingManager.getVariantsForChannel(row, channels, ctx)
        assertEquals(listOf("SD", "HD", "FHD"), variants.map { ChannelGroupingManager.extractQuality(it.name) })

        // With grouping off, each channel is its own group named by its full name. The variant
        // lookup then returns just the row passed in.
        ChannelGroupingManager.setGroupingEnabled(ctx, false)
        assertEquals(channels.map { it.name }, ChannelGroupingManager.groupChannels(channels, ctx).map { it.baseName })
        assertEquals(listOf(row), ChannelGroupingManager.getVariantsForChannel(row, channels, ctx))

        // The row builder strips a quality tag, not the end of a word that looks like one.
        assertEquals("Discovery World", LiveChannelGrouping.normalizeBaseName("Discovery World"))
        // A bracketed tag is removed together with the space before it.
        assertEquals("Discovery World", LiveChannelGrouping.normalizeBaseName("Discovery World [SD]"))
    }

    /**
     * Covers the live type's saved order and hidden set, and shows that they leave the movies type
     * untouched.
     */
    @Test
    fun categoryOrderKeepsLockedOnesFirstFollowsTheSavedOrderAndDropsHidden() {
        val live = CategoryPreferencesManager.TYPE_LIVE
        val cats = listOf(Category("x", "X"), Category("a", "A"), Category("-1", "Favoritos"), Category("b", "B"), Category("c", "C"))
        // The saved order is b, then "-1", then a; x and c are not in it.
        CategoryPreferencesManager.saveOrder(ctx, live, listOf(cats[3], cats[2], cats[1]))
        CategoryPreferencesManager.setHidden(ctx, live, "c", true)
        // "-1" is marked hidden here, yet it still appears first below, because a locked category
        // is never dropped.
        CategoryPreferencesManager.setHidden(ctx, live, "-1", true)
        val ids = { type: String -> CategoryPreferencesManager.apply(ctx, type, cats).map { it.categoryId } }

        // Locked "-1" comes first, then the rest of the saved order (b, a), then unsaved x. Hidden
        // c is left out.
        assertEquals(listOf("-1", "b", "a", "x"), ids(live))
        // The movies type has no saved state, so it keeps the input order apart from "-1" moving
        // to the front.
        assertEquals(listOf("-1", "x", "a", "b", "c"), ids(CategoryPreferencesManager.TYPE_MOVIES))
        CategoryPreferencesManager.setHidden(ctx, live, "c", false)
        // An unhidden category that is not in the saved order goes after the saved ones, keeping
        // its input position among the unsaved.
        assertEquals(listOf("-1", "b", "a", "x", "c"), ids(live))
        CategoryPreferencesManager.reset(ctx, live)
        // Reset drops both the saved order and the hidden set for live only.
        assertEquals(listOf("-1", "x", "a", "b", "c"), ids(live))
    }

    @Test
    fun adultCategoriesAreFoundThroughDecorationsAndSearchLeavesThemOut() {
        // Leading decorations such as "» ", a byte-order mark with "▶ ", or a "Canais | " prefix
        // do not stop the adult terms from being found.
        assertTrue(CategoryNameUtils.isAdultCategoryName("» ADULTOS +18"))
        assertTrue(CategoryNameUtils.isAdultCategoryName("\uFEFF▶ XXX"))
        assertTrue(CategoryNameUtils.isAdultCategoryName("Canais | OnlyFans"))
        assertTrue(CategoryNameUtils.isAdultCategoryName("Filmes Eróticos"))
        // A leading "> " alone makes nothing adult.
        assertFalse(CategoryNameUtils.isAdultCategoryName("> Filmes de Ação"))
        assertFalse(CategoryNameUtils.isAdultCategoryName("Documentários"))

        val search = created(SearchActivity::class.java)
        // The category lists are filled in after the screen is created, and isAdultContent
        // consults them when given a category id.
        DataHolder.liveCategories = listOf(Category("1", "Notícias"))
        DataHolder.vodCategories = listOf(Category("9", "> Adultos"))
        // Search hides an item by its own name or by its category in any of the three lists.
        assertEquals(true, call(search, "isAdultContent", "Filme qualquer", "9"))
        // A null category falls back to the name alone, and "XXX" in it is enough.
        assertEquals(true, call(search, "isAdultContent", "Canal XXX Hot", null))
        assertEquals(false, call(search, "isAdultContent", "Jornal", "1"))
        // Resets the DataHolder lists this test filled so later tests start empty.
        DataHolder.clearStreamingData()
    }

    @Test
    fun adultLockOpensWithPin0000UntilAnotherPinIsSaved() {
        val main = created(MainActivity::class.java)
        var opened = 0
        val onSuccess: () -> Unit = { opened++ }
        // The four single-digit boxes of the lock dialog, in entry order.
        val pinIds = listOf(R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4)
        // Fills one character into each box by index, then presses confirm, as a user would.
        fun type(dialog: android.app.Dialog, pin: String) {
            pin.forEachIndexed { i, c -> dialog.findViewById<EditText>(pinIds[i]).setText(c.toString()) }
            dialog.findViewById<Button>(R.id.btn_confirm).performClick()
        }

        // No ADULT_PASS is stored yet, so the default 0000 opens the lock and runs the callback
        // once.
        call(main, "showParentalLockDialog", onSuccess)
        type(ShadowDialog.getLatestDialog(), "0000")
        assertEquals(1, opened)

        // commit writes synchronously, so the very next dialog reads 4321 as the PIN.
        main.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE).edit().putString("ADULT_PASS", "4321").commit()
        call(main, "showParentalLockDialog", onSuccess)
        val dialog = ShadowDialog.getLatestDialog()
        // After a wrong PIN the callback does not run, a toast appears, the dialog stays open and
        // all four boxes are emptied for another try.
        type(dialog, "0000")
        assertEquals(1, opened)
        assertEquals("Senha incorreta", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        assertEquals("", pinIds.joinToString("") { dialog.findViewById<EditText>(it).text.toString() })
        // The correct PIN runs the callback and dismisses the dialog.
        type(dialog, "4321")
        assertEquals(2, opened)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun playbackProgressIsClearedUnder5SecondsAndInTheLast45Seconds() {
        val key = PlaybackProgressStore.vodKey(77)
        val hour = 3_600_000L
        PlaybackProgressStore.saveMs(ctx, key, 60_000, hour)
        assertEquals(60_000L, PlaybackProgressStore.getMs(ctx, key))
        // 60 000 of 3 600 000 ms is about 1.67 %, and the reported 1 shows the percentage is
        // truncated, not rounded.
        assertEquals(1, PlaybackProgressStore.getPercent(ctx, key))
        // ExoPlayer's unknown duration keeps the one saved before.
        PlaybackProgressStore.saveMs(ctx, key, 1_800_000, -9223372036854775807L)
        // 1 800 000 against the previously stored hour is 50 %.
        assertEquals(50, PlaybackProgressStore.getPercent(ctx, key))

        // 4 999 ms is under the 5 s floor, so both position and duration are cleared.
        PlaybackProgressStore.saveMs(ctx, key, 4_999, hour)
        assertEquals(0L, PlaybackProgressStore.getMs(ctx, key))
        assertEquals(0L, PlaybackProgressStore.getDurationMs(ctx, key))
        // Exactly 5 000 ms is kept, so the floor is inclusive.
        PlaybackProgressStore.saveMs(ctx, key, 5_000, hour)
        assertEquals(5_000L, PlaybackProgressStore.getMs(ctx, key))

        // 45 001 ms remain, just over the 45 s tail, so the position is kept.
        PlaybackProgressStore.saveMs(ctx, key, hour - 45_001, hour)
        assertEquals(hour - 45_001, PlaybackProgressStore.getMs(ctx, key))
        // Exactly 45 000 ms remaining counts as finished and clears the entry.
        PlaybackProgressStore.saveMs(ctx, key, hour - 45_000, hour)
        assertEquals(0L, PlaybackProgressStore.getMs(ctx, key))
        // A cleared entry is removed, not stored as zero.
        assertTrue(PlaybackProgressStore.allProgressEntries(ctx).isEmpty())
    }

    @Test
    fun purchaseKeyRepliesMapToKeyCacheOrSentinels() {
        // A loopback MockWebServer replays the queued replies in order.
        val panel = MockWebServer()
        // The panel address comes from panel_url_hex in assets/data.json (loopback, port 8780).
        panel.start(InetAddress.getByName("127.0.0.1"), 8780)
        // The preferences where a good purchase key is cached between fetches.
        val prefs = ctx.getSharedPreferences("PANEL_SECURITY_PREFS", Context.MODE_PRIVATE)
        // Queues one reply, starts the asynchronous fetch for MAC "AA:BB", and waits up to 5 s for
        // the callback value.
        fun fetch(reply: MockResponse): String {
            panel.enqueue(reply)
            var key: String? = null
            UnitVApp.instance.repository.fetchPurchaseKey(ctx, "AA:BB") { key = it }
            return await { key }
        }
        try {
            // When a reply has both, "purchase_key" is taken over "key", and success enables key
            // validation.
            assertEquals("K1", fetch(MockResponse().setBody("""{"success":true,"purchase_key":"K1","key":"K0"}""")))
            assertEquals("K1", prefs.getString("PURCHASE_KEY", null))
            assertTrue(DataHolder.purchaseKeyValidationEnabled)
            // Only the first recorded request is checked; the MAC's colon is percent-encoded as
            // %3A in the query.
            assertEquals("/api.php?action=get_purchase_key&mac=AA%3ABB", panel.takeRequest().path)

            // A failed reply falls back to the last good key.
            assertEquals("K1", fetch(MockResponse().setResponseCode(403).setBody("""{"success":false}""")))
            // An answered reply with a blank key turns validation off.
            assertEquals(DataRepository.KEY_VALIDATION_DISABLED, fetch(MockResponse().setBody("""{"success":true,"key":""}""")))
            assertFalse(DataHolder.purchaseKeyValidationEnabled)
            // With no good key left, a failure gives UNAVAILABLE and the stored key is dropped.
            assertEquals(DataRepository.PURCHASE_KEY_UNAVAILABLE, fetch(MockResponse().setResponseCode(403)))
            assertNull(prefs.getString("PURCHASE_KEY", null))
            assertNull(DataHolder.purchaseKey)
        } finally {
            panel.shutdown()
            DataHolder.purchaseKeyLoaded = false
        }
    }

    /**
     * Builds one Xtream short-EPG listing with a Base64 title. The start and end strings are
     * placeholders, so the times asserted below come from the unix timestamps.
     */
    private fun listing(title: String, start: Long, stop: Long) =
        """{"title":"${b64(title)}","start":"x","end":"y","start_timestamp":"$start","stop_timestamp":"$stop"}"""

    @Test
    fun epgManagerDecodesBase64TitlesAndFindsTheProgrammeOnNow() {
        // Unix seconds; listings are placed relative to it so one is always on air.
        val now = System.currentTimeMillis() / 1000
        val server = MockWebServer()
        // Three listings: one ended 15 min ago, one running from 15 min ago to 15 min ahead, and
        // one that follows.
        server.enqueue(MockResponse().setBody("""{"epg_listings":[${listing("Anterior", now - 3600, now - 900)},""" +
            """${listing("Jornal – São Paulo", now - 900, now + 900)},${listing("Novela", now + 900, now + 2700)}]}"""))
        server.start()
        val channel = ch("NewsTV", 9101)
        var entry: EpgManager.EpgEntry? = null
        // The base URL plus credentials and stream id 9101 form the player_api request checked
        // below.
        EpgManager.fetchEpgAsync(channel, server.url("/").toString(), "u", "p") { entry = it }
        val e = await { entry }
        assertEquals("Jornal – São Paulo", e.currentProgram)
        assertEquals("Novela", e.nextProgram)
        assertEquals(hhmm(now - 900), e.currentStart)
        assertEquals(hhmm(now + 900), e.currentEnd)
        // 900 s into a 1 800 s programme is 0.5; the 0.02 tolerance absorbs the seconds that pass
        // while the test runs.
        assertEquals(0.5f, EpgManager.getProgramProgress(e), 0.02f)
        assertEquals("/player_api.php?username=u&password=p&stream_id=9101&action=get_short_epg", server.takeRequest().path)

        // Within the TTL the cache answers at once, without another request.
        var again: EpgManager.EpgEntry? = null
        EpgManager.fetchEpgAsync(channel, server.url("/").toString(), "u", "p") { again = it }
        // No await is needed, because a cache hit calls back at once on the calling thread with
        // the same entry object.
        assertSame(e, again)
        assertEquals(1, server.requestCount)
        server.shutdown()

        // With every slot busy, two asks for one channel wait in the queue; both callers get its programme.
        val gate = java.util.concurrent.CountDownLatch(1)
        val slow = MockWebServer()
        slow.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Each request blocks here for at most 5 s, so a stuck test cannot hang the server
                // thread.
                gate.await(5, TimeUnit.SECONDS)
                return MockResponse().setBody("""{"epg_listings":[${listing("Jornal", now - 900, now + 900)}]}""")
            }
        }
        slow.start()
        val url = slow.url("/").toString()
        (1..4).forEach { EpgManager.fetchEpgAsync(ch("Busy $it", 9110 + it), url, "u", "p") {} }
        // Callbacks may arrive on other threads, hence a thread-safe list.
        val answers = java.util.concurrent.CopyOnWriteArrayList<String?>()
        // Two asks for the same stream id 9120 are issued while the earlier requests are still
        // blocked.
        repeat(2) { EpgManager.fetchEpgAsync(ch("Queued", 9120), url, "u", "p") { answers += it?.currentProgram } }
        // Releasing the gate lets every pending request answer.
        gate.countDown()
        // Waits until both callbacks for stream 9120 have reported.
        await { answers.takeIf { it.size == 2 } }
        assertEquals(listOf("Jornal", "Jornal"), answers)
        slow.shutdown()
    }

    @Test
    fun liveEpgStoreSortsListingsDropsBrokenOnesAndMeasuresProgress() {
        val now = System.currentTimeMillis() / 1000
        val server = MockWebServer()
        // Listings arrive out of time order, and "Quebrado" starts and stops at the same second,
        // which makes it a broken entry.
        server.enqueue(MockResponse().setBody("""{"epg_listings":[${listing("Novela", now + 900, now + 2700)},""" +
            """${listing("Quebrado", now + 100, now + 100)},${listing("Notícias", now - 900, now + 900)}]}"""))
        server.start()
        var nowNext: LiveEpgStore.NowNext? = null
        // The callback gets a first argument the test ignores, then the now/next value.
        LiveEpgStore.request(UnitVApp.instance.repository, server.url("/").toString(), "u", "p", 9202) { _, v -> nowNext = v }
        val v = await { nowNext }
        assertEquals("Notícias", v.currentTitle)
        assertEquals("Novela", v.nextTitle)
        // Entries are sorted by start time and the zero-length listing is dropped.
        assertEquals(listOf("Notícias", "Novela"), v.entries.map { it.title })
        assertEquals("${hhmm(now - 900)}-${hhmm(now + 900)}", v.currentTimeText)
        // 900 s of 1 800 s gives 50 %.
        assertEquals(50, v.progressPercent)
        // The fetched value is kept in the store and returned by peek for that stream id.
        assertSame(v, LiveEpgStore.peek(9202))
        server.shutdown()
    }

    @Test
    fun searchRanksNamesStartingWithTheQueryFirstThenShorterOnesIgnoringAccents() {
        val search = created(SearchActivity::class.java)
        @Suppress("UNCHECKED_CAST")
        val items = field(search, "allItems").get(search) as MutableList<SearchActivity.SearchItem>
        listOf("O Batman", "Batman Begins", "Superman", "Batman", "Ação Batman").forEachIndexed { i, name ->
            items += SearchActivity.SearchItem(i, name, call(search, "normalize", name) as String, null, ContentType.VOD)
        }
        // Without this flag set, filterItems is not expected to search.
        field(search, "dataReady").setBoolean(search, true)
        @Suppress("UNCHECKED_CAST")
        val names = { q: String -> (call(search, "filterItems", q) as List<SearchActivity.SearchItem>).map { it.name } }

        // "BATMAN" ranks names starting with it first, shorter first ("Batman", then "Batman
        // Begins"), then names containing it, shorter first ("O Batman", then "Ação Batman").
        // Superman is excluded.
        assertEquals(listOf("Batman", "Batman Begins", "O Batman", "Ação Batman"), names("BATMAN"))
        // The query is trimmed and compared without accents, so " acao " finds "Ação Batman".
        assertEquals(listOf("Ação Batman"), names(" acao "))
        assertEquals(listOf("Ação Batman"), names("AÇÃO"))
        // A blank query gives no results rather than everything.
        assertEquals(emptyList<String>(), names("   "))
    }

    @Test
    fun expiryDateIsStoredAsDayMonthYearAndParsedInEveryFormTheAppMeets() {
        val main = created(MainActivity::class.java)
        // The database where saveAccountState writes its meta values.
        val db = AppStateDatabase.get(main)
        // 1700049600 is 15/11/2023 at noon UTC.
        main.saveAccountState(LoginResponse(UserInfo("u", "Active", "1700049600", null, "1")))
        // The unix-seconds expiry is stored as dd/MM/yyyy, and the trial flag is kept as given.
        assertEquals("15/11/2023", db.getMeta("expiry_date"))
        assertEquals("1", db.getMeta("is_trial"))
        // A value already in dd/MM/yyyy is stored unchanged.
        main.saveAccountState(LoginResponse(UserInfo("u", "Active", null, "31/12/2025", null)))
        assertEquals("31/12/2025", db.getMeta("expiry_date"))
        // With no expiry in either field, an empty string is stored.
        main.saveAccountState(LoginResponse(UserInfo("u", "Active", null, null, null)))
        assertEquals("", db.getMeta("expiry_date"))

        // The parsed day is local midnight, as the HOUR_OF_DAY 0 check confirms.
        val day = main.parseAccountExpiryDate("15/11/2023")!!
        val cal = Calendar.getInstance().apply { time = day }
        assertEquals(listOf(2023, Calendar.NOVEMBER, 15, 0), listOf(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY)))
        // ISO, dashed day-first and slashed year-first forms all give the same midnight Date.
        for (form in listOf("2023-11-15", "15-11-2023", "2023/11/15")) assertEquals(form, day, main.parseAccountExpiryDate(form))
        // Ten digits are read as seconds and thirteen as milliseconds; both give the same instant.
        assertEquals(Date(1_700_049_600_000L), main.parseAccountExpiryDate("1700049600"))
        assertEquals(Date(1_700_049_600_000L), main.parseAccountExpiryDate("1700049600000"))
        // An impossible date such as 31 February is rejected rather than rolled over.
        assertNull(main.parseAccountExpiryDate("31/02/2024"))
        assertNull(main.parseAccountExpiryDate("nunca"))
    }

    @Test
    fun dnsFallbackWalksTheListAroundAndKeepsAListedChoice() {
        // A manager backed by the app's preferences, which is why a second instance below sees the
        // saved choice.
        val dns = DnsManager(ctx)
        // A fresh list starts at its first entry.
        dns.setDnsList(listOf("http://a", "http://b", "http://c"))
        assertEquals("http://a", dns.currentDns)
        // Each fallback moves one step and returns true. After c it wraps back to a, so four steps
        // give b, c, a, b.
        val walk = (1..4).map { assertTrue(dns.fallback()); dns.currentDns }
        assertEquals(listOf("http://b", "http://c", "http://a", "http://b"), walk)

        // The current choice b was persisted, so a new manager starts on it.
        val reopened = DnsManager(ctx)
        assertEquals("http://b", reopened.currentDns)
        // b is still in the new list, so it stays current.
        reopened.setDnsList(listOf("http://c", "http://b"))
        assertEquals("http://b", reopened.currentDns)
        // The previous choice is not in the new list, so the first entry becomes current.
        reopened.setDnsList(listOf("http://d"))
        assertEquals("http://d", reopened.currentDns)
        // With one entry there is nowhere to fall back to: false, and nothing changes.
        assertFalse(reopened.fallback())
        assertEquals("http://d", reopened.currentDns)
    }

    @Test
    fun loginTriesEveryDnsOnceBeforeRefusing() {
        // Two servers, each answering once with auth 0, a refused login.
        val servers = List(2) { MockWebServer().apply { enqueue(MockResponse().setBody("""{"user_info":{"auth":0}}""")); start() } }
        val dnsManager = UnitVApp.instance.dnsManager
        // The app-wide manager LoginActivity uses, pointed at both servers.
        dnsManager.setDnsList(servers.map { it.url("/").toString() })
        // setup() runs the whole lifecycle so the login screen is fully usable.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.et_user).setText("u")
        login.findViewById<EditText>(R.id.et_password).setText("p")
        login.findViewById<android.view.View>(R.id.btn_login).performClick()
        val status = login.findViewById<TextView>(R.id.tv_loading_info_mac)
        // Waits up to 5 s for the refusal shown in the status line.
        await { status.text.toString().takeIf { it.startsWith("Acesso negado") } }
        // Each DNS was asked exactly once, with no retries on the same server.
        assertEquals(listOf(1, 1), servers.map { it.requestCount })
        // The manager is left on the last DNS tried.
        assertEquals(servers[1].url("/").toString(), dnsManager.currentDns)
        servers.forEach { it.shutdown() }
    }

    /**
     * Builds the football feed JSON, one game per date and home-team pair, all at 21:30:00 against
     * "Rival".
     */
    private fun jogos(vararg games: Pair<String, String>) = """{"jogos":[""" +
        games.joinToString(",") { """{"data":"${it.first}","hora":"21:30:00","timeCasa":"${it.second}","timeFora":"Rival"}""" } + "]}"

    @Test
    fun footballCardsShowTheGameDatedTodayAndTheOneDatedTomorrow() {
        // Dates in the feed's yyyy-MM-dd form, computed in the device's default time zone.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // Returns the date offset days from today; for example -1 is yesterday.
        val day = { offset: Int -> fmt.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }.time) }
        val feed = MockWebServer()
        feed.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/jogos" -> MockResponse().setBody(jogos(day(-1) to "Ontem FC", day(0) to "Flamengo"))
                "/jogos?dia=amanha" -> MockResponse().setBody(jogos(day(0) to "Hoje EC", day(1) to "Santos"))
                else -> MockResponse().setResponseCode(404)
            }
        }
        // The feed address comes from football_url_hex in assets/data.json (loopback, port 8782).
        feed.start(InetAddress.getByName("127.0.0.1"), 8782)
        val main = created(MainActivity::class.java)
        try {
            // The feed is shut down right after, so the cache must already hold both lists when
            // preload returns.
            FootballCacheManager.preload(main)
        } finally {
            feed.shutdown()
        }
        // Binding picks the game dated today from the today list and the one dated tomorrow from
        // the tomorrow list, skipping the first entries.
        call(main, "bindFootballMiniCards")
        assertEquals("Flamengo", main.findViewById<TextView>(R.id.tv_fut_hoje_casa).text.toString())
        assertEquals("Santos", main.findViewById<TextView>(R.id.tv_fut_amanha_casa).text.toString())
        // "21:30:00" is shown without its seconds.
        assertEquals("21:30", main.findViewById<TextView>(R.id.tv_fut_hoje_hora).text.toString())

        // A list without a game on the exact day shows its first game.
        FutMemCache.today = listOf(Jogo(data = "15/11", timeCasa = "Primeiro"), Jogo(data = "16/11", timeCasa = "Segundo"))
        // Neither "15/11" nor "16/11" matches today's date, so the first game is shown.
        call(main, "bindFootballMiniCards")
        assertEquals("Primeiro", main.findViewById<TextView>(R.id.tv_fut_hoje_casa).text.toString())
        // Clears the shared in-memory football cache for later tests.
        FutMemCache.clear()
    }
}
