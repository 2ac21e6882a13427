package com.belbenix.unitvpro

import android.content.Intent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

@Suppress("SpellCheckingInspection")
class MainActivity : AppCompatActivity() {

    private lateinit var rvChannels: RecyclerView
    private val channelsByCategory = HashMap<String, List<LiveStream>>()
    private var dns = ""
    private var user = ""
    private var pass = ""
    private var catalogRefreshInProgress = false

    private val repository = UnitVApp.getInstance().getRepository()
    private var channelAdapter: ChannelAdapter? = null

    private fun ShowcaseDatabase.ShowcaseCard.toSeriesStream(): SeriesStream =
        SeriesStream(
            name = name,
            seriesId = itemId,
            cover = coverUrl,
            tmdb = extra1,
            year = extra2
        )

    private fun setupMovieNavButtons() {
        val cats = DataHolder.vodCategories
        // Categories are looked up once when the buttons are set up, so later changes to
        // DataHolder are not seen until this runs again.
        val cat2026 = cats.firstOrNull {
            CategoryNameUtils.categoryContainsAnyKeyword(it.categoryName, listOf("2026", "Lan\u00c3\u00a7amentos"))
        }
        val catCinema = cats.firstOrNull {
            CategoryNameUtils.categoryContainsKeyword(it.categoryName, "Cinema")
        }
        val catAdult = cats.firstOrNull { isAdultCategory(it.categoryName) }
        val main = this

        findViewById<View>(R.id.btn_genre).setOnClickListener {
            main.startActivity(Intent(main, MovieCategoryActivity::class.java).apply {
                putExtra("CATEGORY_ID", "0")
                putExtra("CATEGORY_NAME", "Categorias")
            })
        }
        findViewById<View>(R.id.btn_2026).setOnClickListener {
            main.startActivity(Intent(main, MovieCategoryActivity::class.java).apply {
                // "0" is passed when no matching category exists, the same id the genre button
                // uses to open the category list.
                putExtra("CATEGORY_ID", cat2026?.categoryId ?: "0")
                putExtra("CATEGORY_NAME", cat2026?.categoryName ?: "Lan\u00c3\u00a7amentos")
            })
        }
        findViewById<View>(R.id.btn_cinema).setOnClickListener {
            main.startActivity(Intent(main, MovieCategoryActivity::class.java).apply {
                putExtra("CATEGORY_ID", catCinema?.categoryId ?: "0")
                putExtra("CATEGORY_NAME", catCinema?.categoryName ?: "Cinema")
            })
        }
        findViewById<View>(R.id.btn_all).setOnClickListener {
            // The adult category opens only after the parental lock dialog runs its callback; a
            // toast is shown instead when no such category was found.
            main.showParentalLockDialog {
                if (catAdult != null) {
                    main.startActivity(Intent(main, MovieCategoryActivity::class.java).apply {
                        putExtra("CATEGORY_ID", catAdult.categoryId)
                        putExtra("CATEGORY_NAME", catAdult.categoryName)
                    })
                } else {
                    Toast.makeText(main, "Sem categoria adulto", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun setupSeriesNavButtons() {
        val cats = DataHolder.seriesCategories
        val catNovela = CategoryNameUtils.findSeriesCategoryByKeywords(cats, listOf("Novela", "Novelas", "Telenovela"))
        val catNetflix = CategoryNameUtils.findSeriesCategoryByKeywords(cats, listOf("Netflix", "Netflix+", "S\u00c3\u00a9ries Netflix"))
        val catNacional = CategoryNameUtils.findSeriesCategoryByKeywords(cats, listOf("Nacional", "Brasileira", "Brasil"))
        val catDoramas = CategoryNameUtils.findSeriesCategoryByKeywords(cats, listOf("Dorama", "Doramas", "Coreano", "Korean"))
        val main = this

        findViewById<View>(R.id.btn_series_genre).setOnClickListener { main.goSeriesCategory("0", "Categorias") }
        findViewById<View>(R.id.btn_series_national).setOnClickListener {
            main.goSeriesCategory(catNovela?.categoryId ?: "0", catNovela?.categoryName ?: "Novelas")
        }
        findViewById<View>(R.id.btn_series_air).setOnClickListener {
            // Falls back to the national category's id when no Netflix category exists, but the
            // title still falls back to "Netflix", so id and name can come from different
            // categories.
            main.goSeriesCategory(catNetflix?.categoryId ?: catNacional?.categoryId ?: "0", catNetflix?.categoryName ?: "Netflix")
        }
        findViewById<View>(R.id.btn_series_top).setOnClickListener {
            main.goSeriesCategory(catDoramas?.categoryId ?: "0", catDoramas?.categoryName ?: "Doramas")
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
        // Without a Globo category the first novela-like category is used; if none exist the
        // screen opens with no preselection.
        findViewById<View>(R.id.btn_novelas_globo).setOnClickListener { go(globoCat ?: allNovelas.firstOrNull()) }
        findViewById<View>(R.id.btn_novelas_international).setOnClickListener { go(intlCat ?: allNovelas.firstOrNull()) }
        findViewById<View>(R.id.btn_novelas_search).setOnClickListener { startActivity(Intent(this, SearchActivity::class.java)) }
    }

    private fun triggerFullCatalogRefresh() {
        // Returns without effect while a refresh is already running or before server address and
        // user are known, so repeated taps on reload start only one network refresh.
        if (catalogRefreshInProgress || dns.isBlank() || user.isBlank()) return
        // Set before the coroutine starts so a second call in the same frame already sees the
        // flag; only the finally block clears it.
        catalogRefreshInProgress = true
        // Caches and the per-category channel map are cleared before fetching so nothing from the
        // previous catalog is shown after the refresh.
        AnimeShowcaseCache.invalidate()
        EpgManager.clearCache()
        channelsByCategory.clear()
        channelAdapter = null
        // The list is detached together with dropping the adapter reference, so the next render
        // builds a fresh adapter from the new data.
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
                        "Erro ao atualizar. Verifique a conex\u00c3\u00a3o.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } finally {
                // Runs on success and on failure alike, so the reload button is re-enabled and the
                // loading view hidden even when the network call throws.
                runOnUiThread {
                    catalogRefreshInProgress = false
                    findViewById<View>(R.id.iv_reload).isEnabled = true
                    hideTabLoading()
                    // The UI is rebuilt after a failed refresh too, from whatever data the
                    // repository holds at that point.
                    applyRefreshedCatalogToUi()
                    val mac = getMacAddress(this@MainActivity)
                    // The panel configuration is requested again after each refresh; its result is
                    // ignored here.
                    repository.getPanelConfig(mac) { }
                }
            }
        }
    }

}
