/*
 * Keeps the app's catalog (live, VOD and series categories and lists) in the shared DataHolder
 * singleton, and mirrors it to SharedPreferences tagged with the account it belongs to. A preload
 * first tries that disk copy. On a miss it downloads the catalog in six paced sequential requests,
 * saves it and marks it loaded. The callback-style load methods answer from DataHolder when it is
 * filled and fall back to a network request otherwise. Series get a per-category aggregation
 * fallback when the global list comes back empty. Separate panel calls fetch config, tab
 * visibility, MAC status and a purchase key, whose result is resolved to a real key, a cached key
 * or a sentinel.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Gets one API instance per host from networkManager for each request, and hands any DNS list from
 * the panel config to dnsManager.
 */
class DataRepository(
    private val networkManager: NetworkManager,
    private val dnsManager: DnsManager
) {
    private val gson = Gson()
    private val TAG = "DataRepository"
    /**
     * Preferences file that holds the serialized catalog; saveToCache writes it, loadFromCache
     * reads it and clearLocalSessionCache wipes it.
     */
    private val CACHE_PREFS = "app_cache_unitv"
    /**
     * Stores the account identity of the saved catalog, so another account's data is never loaded
     * as the current one's.
     */
    private val KEY_CACHE_ACCOUNT = "cache_account_key"
    /**
     * Shared main-looper handler, used only by postPurchaseKey so purchase-key callbacks always
     * run on the main thread.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Resolved again on each panel call, so a changed panel configuration applies to the next
     * request.
     */
    private fun panelUrl() = PanelRuntimeConfig.panelUrl(UnitVApp.instance.applicationContext)

    /** Chave única da conta Xtream para invalidar cache ao trocar user/senha/host. */
    private fun cacheAccountKey(dns: String, user: String, pass: String): String =
        "${dns.trimEnd('/')}|$user|$pass"

    /**
     * Clears both disk and memory; the in-memory clear still runs if the preferences step throws.
     */
    fun clearLocalSessionCache(context: Context) {
        try {
            // commit() writes synchronously, so the cleared file is on disk before the method
            // returns.
            context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE).edit().clear().commit()
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao limpar prefs de cache: ${e.message}")
        }
        DataHolder.clearStreamingData()
    }

    fun getXtreamApi(dns: String) = networkManager.getXtreamApi(dns)

    /**
     * Download sequencial global: categorias e depois conteúdos, um de cada vez.
     * Usa o cache local da conta quando disponível.
     */
    suspend fun preloadAllDataSequentially(dns: String, user: String, pass: String, onProgress: (current: Int, total: Int) -> Unit) {
        val context = UnitVApp.instance.applicationContext
        
        // Runs on the caller's dispatcher, before the switch to IO below. A hit reports progress
        // 6/6 in one call and skips the network, then schedules a background refresh so the shown
        // data is replaced later.
        if (loadFromCache(context, dns, user, pass)) {
            Log.d(TAG, "Dados carregados do cache local.")
            onProgress(6, 6)
            DataHolder.isDataLoaded = true
            scheduleSilentRefresh(dns, user, pass, 15_000L)
            return
        }

        // Cache miss or account mismatch: full download on the IO dispatcher, which also saves and
        // marks the data as loaded.
        withContext(Dispatchers.IO) {
            downloadFullCatalogToMemoryAndDisk(dns, user, pass, onProgress)
        }
    }

    /** Carrega só do disco (Live/VOD/Séries). Séries sem JSON local ficam vazias. */
    fun tryWarmStartFromCache(context: Context, dns: String, user: String, pass: String): Boolean {
        val app = context.applicationContext
        // Unlike preloadAllDataSequentially, a hit here schedules no refresh; the caller has to
        // call scheduleSilentRefresh if it wants fresh data.
        val ok = loadFromCache(app, dns, user, pass)
        if (ok) {
            DataHolder.isDataLoaded = true
            Log.d(TAG, "Warm start usando cache local da conta.")
        }
        return ok
    }

    /**
     * Each call launches a new coroutine in its own fresh scope and discards the job. Repeated
     * calls therefore produce independent refreshes that nothing here cancels.
     */
    fun scheduleSilentRefresh(dns: String, user: String, pass: String, delayMs: Long = 15_000L) {
        CoroutineScope(Dispatchers.IO).launch {
            delay(delayMs)
            refreshCacheSilently(dns, user, pass)
        }
    }

    /**
     * Skips the cache check entirely and always runs the full six-step download.
     */
    suspend fun forceRefreshAllDataFromNetwork(
        dns: String,
        user: String,
        pass: String,
        onProgress: (current: Int, total: Int) -> Unit,
    ) {
        withContext(Dispatchers.IO) {
            downloadFullCatalogToMemoryAndDisk(dns, user, pass, onProgress)
        }
    }

    /**
     * The order matters: series categories must be in DataHolder before loadSeriesSuspend, whose
     * fallback aggregation reads them. Every loader swallows its own errors, so each step advances
     * progress even when its request failed, and the pauses add up to 15 seconds (1.5 + 1.5 + 2 +
     * 5 + 5).
     */
    private suspend fun downloadFullCatalogToMemoryAndDisk(
        dns: String,
        user: String,
        pass: String,
        onProgress: (current: Int, total: Int) -> Unit,
    ) {
        val context = UnitVApp.instance.applicationContext
        val totalSteps = 6
        var step = 0

        // Progress goes 1/6 through 6/6; the 6 in totalSteps must match the number of load calls.
        loadLiveCategoriesSuspend(dns, user, pass); step++; onProgress(step, totalSteps); delay(1500)
        loadVodCategoriesSuspend(dns, user, pass); step++; onProgress(step, totalSteps); delay(1500)
        loadSeriesCategoriesSuspend(dns, user, pass); step++; onProgress(step, totalSteps); delay(2000)

        loadLiveStreamsSuspend(dns, user, pass); step++; onProgress(step, totalSteps); delay(5000)
        loadVodStreamsSuspend(dns, user, pass); step++; onProgress(step, totalSteps); delay(5000)
        loadSeriesSuspend(dns, user, pass); step++; onProgress(step, totalSteps)

        // Saves whatever DataHolder holds. A failed step leaves its previous list in place, so the
        // save can mix fresh lists with older ones.
        saveToCache(context, dns, user, pass)
        DataHolder.isDataLoaded = true
        ShowcaseIndexer.indexAllAsync(context)
    }

    /**
     * Makes the same six requests on one API instance with longer pauses (5 + 5 + 8 + 8 + 8 = 34
     * seconds). A list is replaced only on a successful response, and a null body becomes an empty
     * list. Because one try block wraps everything, an exception from any request skips the
     * remaining requests, the save and the reindex.
     */
    private suspend fun refreshCacheSilently(dns: String, user: String, pass: String) {
        try {
            val api = networkManager.getXtreamApi(dns)
            val responseLCat = api.getLiveCategoriesSuspend(user, pass)
            if (responseLCat.isSuccessful) DataHolder.liveCategories = responseLCat.body() ?: emptyList()
            delay(5000)

            val responseVCat = api.getVodCategoriesSuspend(user, pass)
            if (responseVCat.isSuccessful) DataHolder.vodCategories = responseVCat.body() ?: emptyList()
            delay(5000)

            val responseSCat = api.getSeriesCategoriesSuspend(user, pass)
            if (responseSCat.isSuccessful) DataHolder.seriesCategories = responseSCat.body() ?: emptyList()
            delay(8000)

            val responseLStr = api.getLiveStreamsSuspend(user, pass)
            if (responseLStr.isSuccessful) DataHolder.liveStreams = responseLStr.body() ?: emptyList()
            delay(8000)

            val responseVStr = api.getVodStreamsSuspend(user, pass)
            if (responseVStr.isSuccessful) DataHolder.allMovies = responseVStr.body() ?: emptyList()
            delay(8000)
            
            val responseSStr = api.getSeriesSuspend(user, pass)
            if (responseSStr.isSuccessful) DataHolder.allSeries = responseSStr.body() ?: emptyList()
            // The global series list came back empty while categories exist, so series are fetched
            // category by category instead.
            if (DataHolder.allSeries.isEmpty() && DataHolder.seriesCategories.isNotEmpty()) {
                aggregateSeriesSuspend(api, user, pass)
            }

            saveToCache(UnitVApp.instance.applicationContext, dns, user, pass)
            ShowcaseIndexer.indexAllAsync(UnitVApp.instance.applicationContext)
            Log.d(TAG, "Cache atualizado em background silencioso.")
        } catch (e: Exception) {
            Log.e(TAG, "Erro na atualização silenciosa: ${e.message}")
        }
    }

    /**
     * The account key is written in the same edit as the data, so the two always describe the same
     * account. apply() writes asynchronously, and exceptions are only logged.
     */
    private fun saveToCache(context: Context, dns: String, user: String, pass: String) {
        try {
            val prefs = context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE).edit()
            prefs.putString(KEY_CACHE_ACCOUNT, cacheAccountKey(dns, user, pass))
            prefs.putString("live_cat", gson.toJson(DataHolder.liveCategories))
            prefs.putString("vod_cat", gson.toJson(DataHolder.vodCategories))
            prefs.putString("series_cat", gson.toJson(DataHolder.seriesCategories))
            prefs.putString("live_streams", gson.toJson(DataHolder.liveStreams))
            prefs.putString("vod_streams", gson.toJson(DataHolder.allMovies))
            prefs.putString("series_streams", gson.toJson(DataHolder.allSeries))
            prefs.putLong("last_update", System.currentTimeMillis())
            prefs.apply()
            Log.i(TAG, "Dados salvos no cache local.")
        } catch (e: Exception) { Log.e(TAG, "Erro ao salvar cache: ${e.message}") }
    }

    /**
     * Returns false when nothing is saved, when the saved account differs, or when parsing throws.
     * DataHolder is filled before the live-stream check, so a false caused by an empty live list
     * still leaves the parsed lists in memory.
     */
    private fun loadFromCache(context: Context, dns: String, user: String, pass: String): Boolean {
        return try {
            val prefs = context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
            // The live_streams entry serves as the marker that a catalog was ever saved.
            if (!prefs.contains("live_streams")) return false
            val expectedKey = cacheAccountKey(dns, user, pass)
            val cachedKey = prefs.getString(KEY_CACHE_ACCOUNT, null)
            if (cachedKey == null || cachedKey != expectedKey) {
                Log.d(TAG, "Cache ignorado: conta diferente da sessão atual.")
                return false
            }
            // A missing entry defaults to "[]" and parses to an empty list rather than failing the
            // whole load.
            DataHolder.liveCategories = gson.fromJson(prefs.getString("live_cat", "[]"), object : TypeToken<List<Category>>() {}.type)
            DataHolder.vodCategories = gson.fromJson(prefs.getString("vod_cat", "[]"), object : TypeToken<List<Category>>() {}.type)
            DataHolder.seriesCategories = gson.fromJson(prefs.getString("series_cat", "[]"), object : TypeToken<List<Category>>() {}.type)
            DataHolder.liveStreams = gson.fromJson(prefs.getString("live_streams", "[]"), object : TypeToken<List<LiveStream>>() {}.type)
            DataHolder.allMovies = gson.fromJson(prefs.getString("vod_streams", "[]"), object : TypeToken<List<VodStream>>() {}.type)
            DataHolder.allSeries = gson.fromJson(prefs.getString("series_streams", "[]"), object : TypeToken<List<SeriesStream>>() {}.type)

            // Only a non-empty live-stream list counts as a usable cache.
            val ok = DataHolder.liveStreams.isNotEmpty()
            if (ok) {
                val showcase = ShowcaseDatabase.get(context)
                // Reindexes the showcase when either the anime tab or the movies tab is absent,
                // even though the catalog came from disk.
                if (!showcase.hasTab(ShowcaseIndexer.TAB_ANIME) || !showcase.hasTab(ShowcaseIndexer.TAB_MOVIES)) {
                    ShowcaseIndexer.indexAllAsync(context)
                }
            }
            ok
        } catch (e: Exception) { Log.e(TAG, "Erro ao carregar cache: ${e.message}"); false }
    }

    /**
     * Each single-list loader builds the API for dns, assigns its DataHolder list only on success,
     * and prints and swallows exceptions so the caller's sequence keeps going.
     */
    private suspend fun loadLiveCategoriesSuspend(dns: String, user: String, pass: String) {
        try { val r = networkManager.getXtreamApi(dns).getLiveCategoriesSuspend(user, pass); if (r.isSuccessful) DataHolder.liveCategories = r.body() ?: emptyList() } catch (e: Exception) { e.printStackTrace() }
    }

    private suspend fun loadVodCategoriesSuspend(dns: String, user: String, pass: String) {
        try { val r = networkManager.getXtreamApi(dns).getVodCategoriesSuspend(user, pass); if (r.isSuccessful) DataHolder.vodCategories = r.body() ?: emptyList() } catch (e: Exception) { e.printStackTrace() }
    }

    private suspend fun loadSeriesCategoriesSuspend(dns: String, user: String, pass: String) {
        try { val r = networkManager.getXtreamApi(dns).getSeriesCategoriesSuspend(user, pass); if (r.isSuccessful) DataHolder.seriesCategories = r.body() ?: emptyList() } catch (e: Exception) { e.printStackTrace() }
    }

    private suspend fun loadLiveStreamsSuspend(dns: String, user: String, pass: String) {
        try {
            val r = networkManager.getXtreamApi(dns).getLiveStreamsSuspend(user, pass)
            if (r.isSuccessful) DataHolder.liveStreams = r.body() ?: emptyList()
        } catch (e: Exception) { e.printStackTrace() }
    }

    private suspend fun loadVodStreamsSuspend(dns: String, user: String, pass: String) {
        try {
            val r = networkManager.getXtreamApi(dns).getVodStreamsSuspend(user, pass)
            if (r.isSuccessful) DataHolder.allMovies = r.body() ?: emptyList()
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Uses the categories already loaded in step 3 to decide on the per-category fallback.
     */
    private suspend fun loadSeriesSuspend(dns: String, user: String, pass: String) {
        try {
            val api = networkManager.getXtreamApi(dns)
            val r = api.getSeriesSuspend(user, pass)
            if (r.isSuccessful) DataHolder.allSeries = r.body() ?: emptyList()
            if (DataHolder.allSeries.isEmpty() && DataHolder.seriesCategories.isNotEmpty()) {
                aggregateSeriesSuspend(api, user, pass)
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Drops categories whose name is judged adult and caps the rest at 80. It queries them one at
     * a time with a 200 ms pause, keeping the first copy of each seriesId. For example, 100 usable
     * categories mean 80 requests and at least 16 seconds of pauses. allSeries is replaced only
     * when something was merged.
     */
    private suspend fun aggregateSeriesSuspend(
        api: XtreamApiService,
        user: String,
        pass: String
    ) {
        val categories = DataHolder.seriesCategories
            .filter { !CategoryNameUtils.isAdultCategoryName(it.categoryName) }
            .take(MAX_CATEGORIES_TO_AGGREGATE)
        if (categories.isEmpty()) return
        val merged = mutableListOf<SeriesStream>()
        val seen = mutableSetOf<Int>()
        for (cat in categories) {
            val catId = cat.categoryId.trim()
            // A blank id is skipped with continue, so it also skips the pause below.
            if (catId.isEmpty()) continue
            try {
                val r = api.getSeriesSuspend(user = user, pass = pass, categoryId = catId)
                if (r.isSuccessful) {
                    for (s in r.body().orEmpty()) {
                        if (seen.add(s.seriesId)) merged.add(s)
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "aggregateSeriesSuspend cat=$catId: ${e.message}")
            }
            delay(SERIES_AGGREGATE_DELAY_MS)
        }
        if (merged.isNotEmpty()) {
            DataHolder.allSeries = merged
            Log.i(TAG, "aggregateSeriesSuspend: ${merged.size} séries")
        }
    }

    /**
     * Memory first: a filled list is returned without a request. On a network error the callback
     * gets an empty list and DataHolder is left unchanged.
     */
    fun loadLiveCategories(dns: String, user: String, pass: String, callback: (List<Category>) -> Unit) {
        if (DataHolder.liveCategories.isNotEmpty()) {
            callback(DataHolder.liveCategories)
            return
        }
        networkManager.getXtreamApi(dns).getLiveCategories(user, pass).enqueue(object : Callback<List<Category>> {
            override fun onResponse(call: Call<List<Category>>, response: Response<List<Category>>) {
                if (response.isSuccessful) {
                    DataHolder.liveCategories = response.body() ?: emptyList()
                    callback(DataHolder.liveCategories)
                } else {
                    callback(emptyList())
                }
            }

            override fun onFailure(call: Call<List<Category>>, t: Throwable) {
                callback(emptyList())
            }
        })
    }

    /**
     * Same memory-first pattern as loadLiveCategories, for the live-stream list.
     */
    fun loadLiveStreams(dns: String, user: String, pass: String, callback: (List<LiveStream>) -> Unit) {
        if (DataHolder.liveStreams.isNotEmpty()) {
            callback(DataHolder.liveStreams)
            return
        }
        networkManager.getXtreamApi(dns).getLiveStreams(user, pass).enqueue(object : Callback<List<LiveStream>> {
            override fun onResponse(call: Call<List<LiveStream>>, response: Response<List<LiveStream>>) {
                if (response.isSuccessful) {
                    DataHolder.liveStreams = response.body() ?: emptyList()
                    callback(DataHolder.liveStreams)
                } else {
                    callback(emptyList())
                }
            }

            override fun onFailure(call: Call<List<LiveStream>>, t: Throwable) {
                callback(emptyList())
            }
        })
    }

    /**
     * categoryId "0" means all categories: it returns the full in-memory list, or requests with a
     * null category. Network results go only to the callback and are not stored in DataHolder.
     */
    fun loadVodStreams(
        dns: String,
        user: String,
        pass: String,
        categoryId: String,
        callback: (List<VodStream>) -> Unit
    ) {
        if (DataHolder.allMovies.isNotEmpty()) {
            val filtered = if (categoryId == "0") {
                DataHolder.allMovies
            } else {
                // The in-memory filter is an exact string match, with no trimming, unlike
                // loadSeries.
                DataHolder.allMovies.filter { it.categoryId == categoryId }
            }
            callback(filtered)
            return
        }
        networkManager.getXtreamApi(dns)
            .getVodStreams(user, pass, "get_vod_streams", if (categoryId == "0") null else categoryId)
            .enqueue(object : Callback<List<VodStream>> {
                override fun onResponse(call: Call<List<VodStream>>, response: Response<List<VodStream>>) {
                    if (response.isSuccessful) callback(response.body() ?: emptyList())
                    else callback(emptyList())
                }

                override fun onFailure(call: Call<List<VodStream>>, t: Throwable) {
                    callback(emptyList())
                }
            })
    }

    /**
     * Tries an id match first, then a name match through the category's normalized name. It
     * requests from the network when memory is empty or neither match finds anything. Network
     * results are passed on but not stored.
     */
    fun loadSeries(
        dns: String,
        user: String,
        pass: String,
        categoryId: String,
        callback: (List<SeriesStream>) -> Unit
    ) {
        val want = categoryId.trim()
        if (DataHolder.allSeries.isNotEmpty()) {
            if (want == "0") {
                callback(DataHolder.allSeries)
                return
            }
            // Ids are trimmed on both sides, so a series with categoryId " 12 " matches a request
            // for "12".
            var filtered = DataHolder.allSeries.filter { (it.categoryId?.trim().orEmpty()) == want }
            if (filtered.isEmpty()) {
                // Name fallback: finds the category's name by id, then keeps series whose own
                // normalized categoryName equals it.
                val cat = DataHolder.seriesCategories.firstOrNull { it.categoryId.trim() == want }
                val norm = cat?.let { CategoryNameUtils.normalizeForMatch(it.categoryName) }.orEmpty()
                if (norm.isNotEmpty()) {
                    filtered = DataHolder.allSeries.filter {
                        !it.categoryName.isNullOrBlank() &&
                            CategoryNameUtils.normalizeForMatch(it.categoryName!!) == norm
                    }
                }
            }
            if (filtered.isNotEmpty()) {
                callback(filtered)
                return
            }
        }
        networkManager.getXtreamApi(dns)
            .getSeries(user, pass, "get_series", if (want == "0") null else want)
            .enqueue(object : Callback<List<SeriesStream>> {
                override fun onResponse(call: Call<List<SeriesStream>>, response: Response<List<SeriesStream>>) {
                    if (response.isSuccessful) callback(response.body() ?: emptyList())
                    else callback(emptyList())
                }

                override fun onFailure(call: Call<List<SeriesStream>>, t: Throwable) {
                    callback(emptyList())
                }
            })
    }

    /**
     * Same memory-first pattern as loadLiveCategories, for series categories.
     */
    fun loadSeriesCategories(dns: String, user: String, pass: String, callback: (List<Category>) -> Unit) {
        if (DataHolder.seriesCategories.isNotEmpty()) {
            callback(DataHolder.seriesCategories)
            return
        }
        networkManager.getXtreamApi(dns).getSeriesCategories(user, pass).enqueue(object : Callback<List<Category>> {
            override fun onResponse(call: Call<List<Category>>, response: Response<List<Category>>) {
                if (response.isSuccessful) {
                    DataHolder.seriesCategories = response.body() ?: emptyList()
                    callback(DataHolder.seriesCategories)
                } else {
                    callback(emptyList())
                }
            }

            override fun onFailure(call: Call<List<Category>>, t: Throwable) {
                callback(emptyList())
            }
        })
    }

    /**
     * Makes sure allSeries is filled for the showcase. Every branch, including the early exits,
     * the fetch chain and the aggregation, ends by posting onDone to the main looper.
     */
    fun ensureSeriesShowcaseLoaded(
        dns: String,
        user: String,
        pass: String,
        onDone: () -> Unit
    ) {
        val main = Handler(Looper.getMainLooper())
        // Only dns and user are checked; a blank password still goes on to the request.
        if (dns.isBlank() || user.isBlank()) {
            main.post { onDone() }
            return
        }
        if (DataHolder.allSeries.isNotEmpty()) {
            main.post { onDone() }
            return
        }
        val api = networkManager.getXtreamApi(dns)
        api.getSeriesCategories(user, pass).enqueue(object : Callback<List<Category>> {
            override fun onResponse(call: Call<List<Category>>, response: Response<List<Category>>) {
                if (response.isSuccessful) {
                    // Categories are refreshed only on success. Both outcomes continue to the
                    // series fetch, with whatever categories are then in DataHolder.
                    DataHolder.seriesCategories = response.body() ?: emptyList()
                }
                fetchAllSeriesForShowcase(api, dns, user, pass, main, onDone)
            }

            override fun onFailure(call: Call<List<Category>>, t: Throwable) {
                fetchAllSeriesForShowcase(api, dns, user, pass, main, onDone)
            }
        })
    }

    /**
     * Fetches the global series list. A non-empty result is stored and saved; an empty result or a
     * failure goes to per-category aggregation when categories are known, otherwise onDone is
     * posted directly.
     */
    private fun fetchAllSeriesForShowcase(
        api: XtreamApiService,
        dns: String,
        user: String,
        pass: String,
        main: Handler,
        onDone: () -> Unit
    ) {
        api.getSeries(user, pass, "get_series", null).enqueue(object : Callback<List<SeriesStream>> {
            override fun onResponse(call: Call<List<SeriesStream>>, response: Response<List<SeriesStream>>) {
                // An unsuccessful response or a null body both become an empty list here.
                val list = response.takeIf { it.isSuccessful }?.body().orEmpty()
                if (list.isNotEmpty()) {
                    DataHolder.allSeries = list
                }
                if (list.isEmpty() && DataHolder.seriesCategories.isNotEmpty()) {
                    aggregateSeriesPerCategory(api, dns, user, pass, main, onDone)
                } else {
                    if (list.isNotEmpty()) {
                        saveToCache(UnitVApp.instance.applicationContext, dns, user, pass)
                        Log.i(TAG, "Séries (get_series global) gravadas no cache local.")
                    }
                    main.post { onDone() }
                }
            }

            override fun onFailure(call: Call<List<SeriesStream>>, t: Throwable) {
                if (DataHolder.seriesCategories.isNotEmpty()) {
                    aggregateSeriesPerCategory(api, dns, user, pass, main, onDone)
                } else {
                    main.post { onDone() }
                }
            }
        })
    }

    /**
     * Callback version of aggregateSeriesSuspend. It applies the same filter, cap and pause, but
     * chains the requests through the main handler instead of suspending. It assigns and saves the
     * merged list even when it is empty, whereas the suspend version leaves allSeries untouched in
     * that case.
     */
    private fun aggregateSeriesPerCategory(
        api: XtreamApiService,
        dns: String,
        user: String,
        pass: String,
        main: Handler,
        onDone: () -> Unit
    ) {
        val categories = DataHolder.seriesCategories
            .filter { !CategoryNameUtils.isAdultCategoryName(it.categoryName) }
            .take(MAX_CATEGORIES_TO_AGGREGATE)
        if (categories.isEmpty()) {
            saveToCache(UnitVApp.instance.applicationContext, dns, user, pass)
            main.post { onDone() }
            return
        }
        // The seed keeps existing series with a positive id, once each. Series added later from
        // category responses are deduplicated but not filtered on id.
        val merged = DataHolder.allSeries
            .filter { it.seriesId > 0 }
            .distinctBy { it.seriesId }
            .toMutableList()
        val seen = merged.mapTo(mutableSetOf()) { it.seriesId }

        // Consulta uma categoria por vez, encadeando a próxima ao fim de cada resposta.
        fun step(index: Int) {
            // Past the last category: publish, persist and signal completion exactly once.
            if (index >= categories.size) {
                DataHolder.allSeries = merged
                saveToCache(UnitVApp.instance.applicationContext, dns, user, pass)
                Log.i(TAG, "Séries (agregadas por categoria) gravadas no cache local: ${merged.size} itens.")
                main.post { onDone() }
                return
            }
            val catId = categories[index].categoryId.trim()
            // A blank id moves straight to the next index, synchronously and with no pause.
            if (catId.isEmpty()) {
                step(index + 1)
                return
            }
            api.getSeries(user, pass, "get_series", catId).enqueue(object : Callback<List<SeriesStream>> {
                override fun onResponse(call: Call<List<SeriesStream>>, response: Response<List<SeriesStream>>) {
                    if (response.isSuccessful) {
                        for (s in response.body().orEmpty()) {
                            if (seen.add(s.seriesId)) merged.add(s)
                        }
                    }
                    // The next step is posted with a 200 ms delay, so requests never overlap and
                    // each step starts on the main thread rather than nesting deeper calls.
                    main.postDelayed({ step(index + 1) }, SERIES_AGGREGATE_DELAY_MS)
                }
                override fun onFailure(call: Call<List<SeriesStream>>, t: Throwable) {
                    main.postDelayed({ step(index + 1) }, SERIES_AGGREGATE_DELAY_MS)
                }
            })
        }

        // Starts the chain; the method returns before any category has been fetched.
        step(0)
    }

    companion object {
        /** Máximo de categorias consultadas ao agregar séries por categoria. */
        private const val MAX_CATEGORIES_TO_AGGREGATE = 80
        /**
         * Pause between category requests, used by both aggregation paths.
         */
        private const val SERIES_AGGREGATE_DELAY_MS = 200L

        /** Sentinels handed to fetchPurchaseKey's callback; neither is ever a valid key. */
        const val PURCHASE_KEY_UNAVAILABLE = "__PURCHASE_KEY_UNAVAILABLE__"
        const val KEY_VALIDATION_DISABLED = "__KEY_VALIDATION_DISABLED__"

        /**
         * Rejects null, blank and both sentinel values; "abc" passes, while "" or
         * KEY_VALIDATION_DISABLED do not.
         */
        fun isValidPurchaseKey(key: String?): Boolean =
            !key.isNullOrBlank() && key != PURCHASE_KEY_UNAVAILABLE && key != KEY_VALIDATION_DISABLED
    }

    /**
     * A successful body is applied to DataHolder, and its DNS list, when present, is pushed to
     * dnsManager before the callback. Every failure yields a default ConfigResponse(), which the
     * caller cannot tell apart from an empty config.
     */
    fun getPanelConfig(mac: String = "", callback: (ConfigResponse) -> Unit) {
        networkManager.getPanelApi(panelUrl()).getConfig(mac = mac)
            .enqueue(object : Callback<ConfigResponse> {
                override fun onResponse(call: Call<ConfigResponse>, response: Response<ConfigResponse>) {
                    if (response.isSuccessful) callback(response.body()?.also { DataHolder.applyConfig(it); it.dns?.let(dnsManager::setDnsList) } ?: ConfigResponse())
                    else callback(ConfigResponse())
                }

                override fun onFailure(call: Call<ConfigResponse>, t: Throwable) {
                    callback(ConfigResponse())
                }
            })
    }

    /**
     * Any failure or missing tabs_visibility yields a default TabsVisibility().
     */
    fun syncTabsVisibility(mac: String = "", callback: (TabsVisibility) -> Unit) {
        networkManager.getPanelApi(panelUrl()).getTabsVisibility(mac = mac)
            .enqueue(object : Callback<TabsVisibilityResponse> {
                override fun onResponse(call: Call<TabsVisibilityResponse>, response: Response<TabsVisibilityResponse>) {
                    if (response.isSuccessful) callback(response.body()?.tabs_visibility ?: TabsVisibility())
                    else callback(TabsVisibility())
                }

                override fun onFailure(call: Call<TabsVisibilityResponse>, t: Throwable) {
                    callback(TabsVisibility())
                }
            })
    }

    /**
     * Resolution order: a valid key from the response, then the validation-disabled sentinel for a
     * successful response with no key, then the last valid key from memory and then from disk, and
     * finally PURCHASE_KEY_UNAVAILABLE. The optional callback always receives exactly one value on
     * the main thread.
     */
    fun fetchPurchaseKey(context: Context, mac: String = "", callback: ((String) -> Unit)? = null) {
        val app = context.applicationContext
        networkManager.getPanelApi(panelUrl()).getPurchaseKey(mac = mac)
            .enqueue(object : Callback<PurchaseKeyResponse> {
                override fun onResponse(
                    call: Call<PurchaseKeyResponse>,
                    response: Response<PurchaseKeyResponse>
                ) {
                    val key = response.body()?.resolvedKey()
                    if (isValidPurchaseKey(key)) {
                        markPurchaseKeyLoaded(app, key, validated = true)
                        postPurchaseKey(callback, key!!)
                        return
                    }
                    // Consulta OK mas campo key vazio → não bloquear
                    if (response.isSuccessful && key.isNullOrBlank()) {
                        markPurchaseKeyLoaded(app, KEY_VALIDATION_DISABLED, validated = false)
                        postPurchaseKey(callback, KEY_VALIDATION_DISABLED)
                        return
                    }
                    // Falha real de requisição sem chave → tentar cache local (última chave válida)
                    val cached = when {
                        isValidPurchaseKey(DataHolder.purchaseKey) -> DataHolder.purchaseKey!!
                        else -> readCachedPurchaseKey(app)
                    }
                    if (isValidPurchaseKey(cached)) {
                        markPurchaseKeyLoaded(app, cached, validated = true)
                        postPurchaseKey(callback, cached!!)
                        return
                    }
                    // No key is available anywhere, so the stored key and the LicenseGate state
                    // are both cleared.
                    clearPurchaseKey(app)
                    postPurchaseKey(callback, PURCHASE_KEY_UNAVAILABLE)
                }

                // A transport failure falls back to the cached key like the path above, but never
                // clears stored state when no key is found.
                override fun onFailure(call: Call<PurchaseKeyResponse>, t: Throwable) {
                    val cached = when {
                        isValidPurchaseKey(DataHolder.purchaseKey) -> DataHolder.purchaseKey!!
                        else -> readCachedPurchaseKey(app)
                    }
                    if (isValidPurchaseKey(cached)) {
                        markPurchaseKeyLoaded(app, cached, validated = true)
                        postPurchaseKey(callback, cached!!)
                    } else {
                        postPurchaseKey(callback, PURCHASE_KEY_UNAVAILABLE)
                    }
                }

                // Reads the same preferences file markPurchaseKeyLoaded writes, and returns only
                // values that pass isValidPurchaseKey.
                private fun readCachedPurchaseKey(context: Context): String? {
                    return try {
                        val prefs = context.getSharedPreferences("PANEL_SECURITY_PREFS", Context.MODE_PRIVATE)
                        prefs.getString("PURCHASE_KEY", null)?.takeIf { isValidPurchaseKey(it) }
                    } catch (_: Exception) {
                        null
                    }
                }
            })
    }

    /**
     * A null key leaves the existing key in memory and on disk untouched, but still marks the key
     * as loaded and records the validation flag.
     */
    private fun markPurchaseKeyLoaded(context: Context, key: String?, validated: Boolean) {
        if (key != null) DataHolder.purchaseKey = key
        DataHolder.purchaseKeyLoaded = true
        DataHolder.purchaseKeyValidationEnabled = validated
        try {
            val editor = context.getSharedPreferences("PANEL_SECURITY_PREFS", Context.MODE_PRIVATE).edit()
            if (key != null) editor.putString("PURCHASE_KEY", key)
            editor.putBoolean("PURCHASE_KEY_VALIDATION_ENABLED", validated)
            editor.apply()
        } catch (_: Exception) {}
    }

    /**
     * Ends in the same loaded state a key would produce, but with no key and validation off.
     */
    private fun clearPurchaseKey(context: Context) {
        DataHolder.purchaseKey = null
        DataHolder.purchaseKeyLoaded = true
        DataHolder.purchaseKeyValidationEnabled = false
        LicenseGate.clear(context)
        try {
            context.getSharedPreferences("PANEL_SECURITY_PREFS", Context.MODE_PRIVATE).edit()
                .remove("PURCHASE_KEY")
                .putBoolean("PURCHASE_KEY_VALIDATION_ENABLED", false)
                .apply()
        } catch (_: Exception) {}
    }

    /**
     * Does nothing when the caller passed no callback.
     */
    private fun postPurchaseKey(callback: ((String) -> Unit)?, key: String) {
        callback ?: return
        mainHandler.post { callback(key) }
    }

    /**
     * Any failure or empty body is reported as an inactive MacResponse.
     */
    fun checkMac(mac: String, callback: (MacResponse) -> Unit) {
        networkManager.getPanelApi(panelUrl()).checkMac(mac = mac).enqueue(object : Callback<MacResponse> {
            override fun onResponse(call: Call<MacResponse>, response: Response<MacResponse>) {
                if (response.isSuccessful) callback(response.body() ?: MacResponse(active = false, null, null, null, null))
                else callback(MacResponse(active = false, null, null, null, null))
            }

            override fun onFailure(call: Call<MacResponse>, t: Throwable) {
                callback(MacResponse(active = false, null, null, null, null))
            }
        })
    }

    /**
     * Failures and empty bodies both reach the callback as LoginResponse(null).
     */
    fun login(dns: String, user: String, pass: String, callback: (LoginResponse) -> Unit) {
        networkManager.getXtreamApi(dns).login(user, pass).enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                if (response.isSuccessful) callback(response.body() ?: LoginResponse(null))
                else callback(LoginResponse(null))
            }

            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                callback(LoginResponse(null))
            }
        })
    }

    /**
     * Failures and empty bodies both reach the callback as an empty ShortEpgResponse().
     */
    fun getShortEpg(dns: String, user: String, pass: String, streamId: Int, callback: (ShortEpgResponse) -> Unit) {
        networkManager.getXtreamApi(dns).getShortEpg(user, pass, streamId = streamId).enqueue(object : Callback<ShortEpgResponse> {
            override fun onResponse(call: Call<ShortEpgResponse>, response: Response<ShortEpgResponse>) {
                if (response.isSuccessful) callback(response.body() ?: ShortEpgResponse())
                else callback(ShortEpgResponse())
            }

            override fun onFailure(call: Call<ShortEpgResponse>, t: Throwable) {
                callback(ShortEpgResponse())
            }
        })
    }
}
