package com.belbenix.unitvpro

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private lateinit var ivSeriesBanner: ImageView
    private lateinit var ivSeriesNovelas: ImageView
    private lateinit var ivSeriesGloboplay: ImageView
    private lateinit var tvSeriesBannerTitle: TextView
    private lateinit var tvSeriesNovelasTitle: TextView
    private lateinit var tvSeriesGloboplayTitle: TextView

    private lateinit var ivNovelasBanner: ImageView
    private lateinit var ivNovelasPoster1: ImageView
    private lateinit var ivNovelasPoster2: ImageView
    private lateinit var tvNovelasBannerTitle: TextView
    private lateinit var tvNovelasPoster1Title: TextView
    private lateinit var tvNovelasPoster2Title: TextView

    // --- SHOWCASE DE SÉRIES ---

    private fun fetchSeriesDesignContent() {
        lifecycleScope.launch {
            // Design loading runs on Dispatchers.Default. Views are touched only after withContext
            // returns to the lifecycleScope's main dispatcher.
            val result = withContext(Dispatchers.Default) {
                loadSeriesDesign()
            }

            // The loader is hidden before any view is bound, so a tab with no results still stops
            // showing progress.
            hideTabLoading()

            val c1 = result.c1
            val c2 = result.c2
            val c3 = result.c3

            // Each card is bound only when its slot has a series. An empty slot keeps its layout
            // defaults and gets no click listener.
            c1?.let { s ->
                tvSeriesBannerTitle.text = s.name.uppercase()
                loadImage(s.cover, ivSeriesBanner)
                findViewById<View>(R.id.card_series_banner).setOnClickListener { openSeriesDetails(s) }
            }

            c2?.let { s ->
                tvSeriesNovelasTitle.text = s.name
                loadImage(s.cover, ivSeriesNovelas)
                findViewById<View>(R.id.card_series_novelas).setOnClickListener { openSeriesDetails(s) }
            }

            c3?.let { s ->
                tvSeriesGloboplayTitle.text = s.name
                loadImage(s.cover, ivSeriesGloboplay)
                findViewById<View>(R.id.card_series_globoplay).setOnClickListener { openSeriesDetails(s) }
            }

            // Categories are read after the background load returns. The button listeners use
            // whatever list was present at that moment.
            val cats = DataHolder.seriesCategories
            val catNovela = CategoryNameUtils.findSeriesCategoryByKeywords(cats, listOf("Novela", "Novelas", "Telenovela"))
            val catNetflix = CategoryNameUtils.findSeriesCategoryByKeywords(cats, listOf("Netflix", "Netflix+", "SÃ©ries Netflix"))
            val catNacional = CategoryNameUtils.findSeriesCategoryByKeywords(cats, listOf("Nacional", "Brasileira", "Brasil"))
            val catDoramas = CategoryNameUtils.findSeriesCategoryByKeywords(cats, listOf("Dorama", "Doramas", "Coreano", "Korean"))

            fun startSeriesCat(catId: String, catName: String) {
                val intent = Intent(this@MainActivity, SeriesCategoryActivity::class.java).apply {
                    putExtra("CATEGORY_ID", catId)
                    putExtra("CATEGORY_NAME", catName)
                }
                startActivity(intent)
            }

            findViewById<View>(R.id.btn_series_genre).setOnClickListener {
                // "0" is passed as the category id whenever no matching category is found, and the
                // category screen receives that value.
                startSeriesCat("0", "Categorias")
            }
            findViewById<View>(R.id.btn_series_national).setOnClickListener {
                startSeriesCat(catNovela?.categoryId ?: "0", catNovela?.categoryName ?: "Novelas")
            }
            findViewById<View>(R.id.btn_series_air).setOnClickListener {
                // A Netflix category is tried first, then Nacional, then "0". The label falls back
                // to "Netflix" even when the Nacional id is used, so the name can differ from the
                // category opened.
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
        lifecycleScope.launch {
            val result = withContext(Dispatchers.Default) {
                loadNovelasDesign()
            }

            hideTabLoading()

            result.banner?.let { n ->
                tvNovelasBannerTitle.text = n.name.uppercase()
                loadImage(n.cover, ivNovelasBanner)
                findViewById<View>(R.id.card_novelas_banner).setOnClickListener { openSeriesDetails(n) }
            }
            result.p1?.let { n ->
                tvNovelasPoster1Title.text = n.name
                loadImage(n.cover, ivNovelasPoster1)
                findViewById<View>(R.id.card_novelas_poster1).setOnClickListener { openSeriesDetails(n) }
            }
            result.p2?.let { n ->
                tvNovelasPoster2Title.text = n.name
                loadImage(n.cover, ivNovelasPoster2)
                findViewById<View>(R.id.card_novelas_poster2).setOnClickListener { openSeriesDetails(n) }
            }

            val cats = DataHolder.seriesCategories
            val allNovelaCats = cats.filter { CategoryNameUtils.categoryNameLooksLikeNovela(it.categoryName) }

            fun openNovelaCategoryById(wantedId: String?) {
                // An id not found among the categories, including null, falls back to the first
                // category whose name looks like a novela. With none at all the activity starts
                // with no extras, the same as the genre button.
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
        // Preferred entries keep their given order with duplicate seriesId dropped. If they
        // already fill count, the catalog is never read.
        val used = pref.distinctBy { it.seriesId }.toMutableList()
        if (used.size >= count) return used.take(count)
        // Second pass adds random catalog series whose seriesId is not yet used, so a card does
        // not repeat while unique series remain. The none check rescans used for each candidate,
        // which is quadratic but small for a handful of cards.
        for (s in full.shuffled()) {
            if (used.size >= count) break
            if (used.none { it.seriesId == s.seriesId }) used.add(s)
        }
        var j = 0
        // Third pass, reached only when the catalog has fewer distinct series than count: it
        // cycles through full from its start, so cards repeat. Example: count 5, pref empty, full
        // [A,B] gives A,B in random order, then A,B,A. An empty full leaves the list short instead
        // of looping forever.
        while (used.size < count && full.isNotEmpty()) {
            used.add(full[j % full.size])
            j++
        }
        // Only the first pref check can exceed count, yet take(count) here also makes the size
        // rule explicit. A count of zero or less yields an empty list.
        return used.take(count)
    }
}
