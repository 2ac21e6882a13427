/*
 * Builds a small sample of cards for each showcase tab from the in-memory catalog in DataHolder
 * and writes each tab's list to ShowcaseDatabase through saveTab. indexAll runs the five tab
 * builders in a fixed order against one database handle. The async variants run either that whole
 * sequence or only the anime tab on a new background thread. The movie and kids tabs draw from VOD
 * streams. Series, novelas and anime share a series pool without adult categories and are filled
 * up to their count with random, non-repeating picks from expandTo. When a tab's source is empty,
 * saveTab is not called for that tab.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.util.Log

/**
 * Indexador da Vitrine. Percorre as bases em memória (DataHolder) e grava uma
 * amostra pequena por aba no ShowcaseDatabase (SQLite).
 *
 * As variantes assíncronas executam a seleção em uma Thread separada.
 */
object ShowcaseIndexer {

    private const val TAG = "ShowcaseIndexer"

    // Quantidades por aba.
    private const val MOVIES_COUNT = 3
    private const val SERIES_COUNT = 3
    private const val NOVELAS_COUNT = 3
    private const val ANIME_COUNT = 5
    private const val KIDS_COUNT = 7

    /**
     * These are the tab keys passed to saveTab; they are public so readers of ShowcaseDatabase can
     * use the same keys.
     */
    const val TAB_MOVIES = "movies"
    const val TAB_SERIES = "series"
    const val TAB_NOVELAS = "novelas"
    const val TAB_ANIME = "anime"
    const val TAB_KIDS = "kids"

    /**
     * Indexa todas as abas em background. onDone é chamado ao final, mesmo se houver erro.
     */
    fun indexAllAsync(context: Context, onDone: (() -> Unit)? = null) {
        // Both the work and onDone run on this worker thread, not on the caller's thread. onDone
        // sits after the catch, so it runs whether indexAll finishes or throws an Exception.
        Thread {
            try {
                indexAll(context)
            } catch (e: Exception) {
                Log.e(TAG, "indexAllAsync: ${e.message}")
            }
            onDone?.invoke()
        }.apply {
            name = TAG
            priority = Thread.NORM_PRIORITY - 1 // prioridade um pouco abaixo da normal
            start()
        }
    }

    /**
     * This runs synchronously on the calling thread. No tab has its own catch, so an exception in
     * one tab stops the tabs after it.
     */
    fun indexAll(context: Context) {
        val db = ShowcaseDatabase.get(context)
        indexMovies(db)
        indexSeries(db)
        indexNovelas(db)
        indexAnime(db)
        indexKids(db)
        Log.i(TAG, "Indexacao completa. Todas as abas gravadas no SQLite.")
    }

    /** Re-indexa apenas a aba de Anime. */
    fun indexAnimeAsync(context: Context, onDone: (() -> Unit)? = null) {
        // Unlike indexAllAsync, this thread keeps the default priority.
        Thread {
            try { indexAnime(ShowcaseDatabase.get(context)) } catch (e: Exception) {
                Log.e(TAG, "indexAnimeAsync: ${e.message}")
            }
            onDone?.invoke()
        }.apply { name = "AnimeIndexer"; start() }
    }

    // ── FILMES: até 4 de 2026 (ou gerais) + até 2 de Cinema (ou gerais) ─────────
    private fun indexMovies(db: ShowcaseDatabase) {
        val categories = DataHolder.vodCategories
        val allMovies = DataHolder.allMovies
        if (allMovies.isEmpty()) return

        // These are the IDs of categories whose names are flagged as adult; movies in them are
        // left out of both the banner and card selections.
        val adultIds = categories
            .filter { CategoryNameUtils.isAdultCategoryName(it.categoryName) }
            .map { it.categoryId }.toSet()
        val safe = allMovies.filter { it.categoryId !in adultIds }

        // Only the first category matching each keyword is used, and the same category can match
        // both keywords.
        val cat2026 = categories.firstOrNull { CategoryNameUtils.categoryContainsKeyword(it.categoryName, "2026") }
        val catCinema = categories.firstOrNull { CategoryNameUtils.categoryContainsKeyword(it.categoryName, "Cinema") }

        // Banners: categoria 2026 se existir, senão todo o pool seguro.
        val bannerMovies = (if (cat2026 != null) safe.filter { it.categoryId == cat2026.categoryId } else safe).take(4)

        // Cinema: categoria Cinema se existir, senão todo o pool seguro.
        val cardPool = if (catCinema != null) safe.filter { it.categoryId == catCinema.categoryId } else safe

        // The banner prefers the first backdrop entry and falls back to streamIcon when
        // backdropPath is null or empty. When neither the 2026 nor the Cinema category exists,
        // both lists come from the start of safe, so the first two movies appear both as banners
        // and as cards, for 6 cards in total.
        val bannerCards = bannerMovies.take(4).map { m ->
            // capa horizontal (backdrop) quando disponível
            val horiz = m.backdropPath?.firstOrNull() ?: m.streamIcon
            ShowcaseDatabase.ShowcaseCard(
                itemId = m.streamId, name = m.name, coverUrl = horiz,
                extra1 = m.categoryId, extra2 = m.containerExtension, itemType = "vod"
            )
        }
        val cardMovies = cardPool.take(2)
        val cardCards = cardMovies.map { m ->
            ShowcaseDatabase.ShowcaseCard(m.streamId, m.name, m.streamIcon, m.categoryId, m.containerExtension, "vod")
        }
        db.saveTab(TAB_MOVIES, bannerCards + cardCards)
    }

    // ── SÉRIES ───────────────────────────────────────────────────────────────────
    private fun indexSeries(db: ShowcaseDatabase) {
        // This takes at most one random series from each of three groups in order (streamer,
        // novela, Globo) and skips a pick whose seriesId is already chosen.
        val pool = safeSeriesPool()
        if (pool.isEmpty()) return
        val categories = DataHolder.seriesCategories

        // 1) streamers (Netflix, Disney, Prime...)  2) novelas  3) Globo
        val streamer = CategoryNameUtils.findSeriesCategoryByKeywords(
            categories, listOf("Netflix", "Disney", "Prime", "HBO", "Apple", "Star",
                "Paramount", "Max", "Discovery", "Series", "Séries", "Série")
        )
        val novelaIds = CategoryNameUtils.novelaSeriesCategoryIds(categories)
        val globo = CategoryNameUtils.findSeriesCategoryByKeywords(categories, listOf("Globo", "Globoplay", "Brasil", "Nacional"))

        val picked = mutableListOf<SeriesStream>()
        // The stream's categoryId is trimmed before it is compared with the category's ID.
        streamer?.let { c -> pool.filter { it.categoryId?.trim() == c.categoryId }.shuffled().firstOrNull()?.let { picked += it } }
        if (novelaIds.isNotEmpty()) {
            pool.filter { it.categoryId?.trim() in novelaIds }.shuffled().firstOrNull()?.let { p ->
                if (picked.none { it.seriesId == p.seriesId }) picked += p
            }
        }
        globo?.let { c -> pool.filter { it.categoryId?.trim() == c.categoryId }.shuffled().firstOrNull()?.let { p ->
            if (picked.none { it.seriesId == p.seriesId }) picked += p
        } }

        // This fills the remaining slots. For example, if only the streamer group gave a pick, two
        // more unique random series come from pool.
        val three = expandTo(picked, pool, SERIES_COUNT)
        db.saveTab(TAB_SERIES, three.map { it.toCard() })
    }

    private fun indexNovelas(db: ShowcaseDatabase) {
        val pool = safeSeriesPool()
        if (pool.isEmpty()) return
        val categories = DataHolder.seriesCategories

        // novelas primeiro (ou o pool todo, se não houver categoria de novela)
        val novelaIds = CategoryNameUtils.novelaSeriesCategoryIds(categories)
        // distinctBy keeps the first occurrence, so novela series lead the list. For example, with
        // one novela, the result is that series followed by two random others.
        val fromNovelas = if (novelaIds.isNotEmpty())
            pool.filter { it.categoryId?.trim() in novelaIds }.shuffled() else pool.shuffled()
        // depois o restante do pool, sem repetir série
        val ordered = (fromNovelas + pool.shuffled()).distinctBy { it.seriesId }

        val three = expandTo(ordered, pool, NOVELAS_COUNT)
        db.saveTab(TAB_NOVELAS, three.map { it.toCard() })
    }

    private fun indexAnime(db: ShowcaseDatabase) {
        val pool = safeSeriesPool()
        if (pool.isEmpty()) return
        val categories = DataHolder.seriesCategories

        val animeIds = CategoryNameUtils.animeSeriesCategoryIds(categories)
        val byCategory = pool.filter { CategoryNameUtils.isAnimeSeriesStream(it, animeIds) }
        // This catches anime by title when the category check missed it; the matching ignores
        // case.
        val byTitle = pool.filter { sr ->
            !CategoryNameUtils.isAnimeSeriesStream(sr, animeIds) &&
                (sr.name.contains("anime", true) || sr.name.contains("crunchyroll", true)
                    || sr.name.contains("crunchy", true))
        }
        // Adding the whole pool means expandTo only has to cut this list down to 5, unless the
        // pool holds fewer unique series.
        val ordered = (byCategory + byTitle + pool).distinctBy { it.seriesId }

        val five = expandTo(ordered, pool, ANIME_COUNT)
        db.saveTab(TAB_ANIME, five.map { it.toCard() })
    }

    private fun safeSeriesPool(): List<SeriesStream> {
        if (DataHolder.allSeries.isEmpty()) return emptyList()
        val adultIds = DataHolder.seriesCategories
            .filter { CategoryNameUtils.isAdultCategoryName(it.categoryName) }
            .map { it.categoryId.trim() }.toSet()
        // Series with a null or blank category are kept. Both sides are trimmed, so stray spaces
        // do not defeat the adult check.
        val pool = DataHolder.allSeries.filter { val cid = it.categoryId?.trim(); cid.isNullOrEmpty() || cid !in adultIds }
        // If the filter removes every series, the unfiltered list, adult categories included, is
        // returned.
        return pool.ifEmpty { DataHolder.allSeries }
    }

    /** Completa até 'total' séries com amostra aleatória da pool completa, sem repetir série. */
    private fun expandTo(preferred: List<SeriesStream>, full: List<SeriesStream>, total: Int): List<SeriesStream> {
        // This drops duplicate IDs in preferred and keeps the first one.
        val out = preferred.distinctBy { it.seriesId }.toMutableList()
        if (out.size >= total) return out.take(total)
        // This adds random unique series from full until total is reached. For example, preferred
        // [A], full [A,B,C,D] and total 3 give A plus two of B, C and D. The result is shorter
        // than total when full has too few unique IDs.
        for (s in full.shuffled()) {
            if (out.size >= total) break
            if (out.none { it.seriesId == s.seriesId }) out.add(s)
        }
        return out.take(total)
    }

    // ── INFANTIL: até 7 filmes infantis ──────────────────────────────────────────
    private fun indexKids(db: ShowcaseDatabase) {
        // The kids selection is left to CategoryNameUtils; the result is capped at KIDS_COUNT (7)
        // and keeps the order it returns.
        val kidsMovies = CategoryNameUtils.selectKidsVodMovies(DataHolder.allMovies, DataHolder.vodCategories)
        if (kidsMovies.isEmpty()) return
        val cards = kidsMovies.take(KIDS_COUNT).map { m ->
            ShowcaseDatabase.ShowcaseCard(m.streamId, m.name, m.streamIcon, m.categoryId, m.containerExtension, "vod")
        }
        db.saveTab(TAB_KIDS, cards)
    }

    /**
     * The series id goes into itemId, and itemType "series" tells it apart from movie ids.
     */
    private fun SeriesStream.toCard() = ShowcaseDatabase.ShowcaseCard(
        itemId = seriesId, name = name,
        coverUrl = cover,
        extra1 = categoryId, extra2 = categoryName, itemType = "series"
    )
}
