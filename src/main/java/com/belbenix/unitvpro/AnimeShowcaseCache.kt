/*
 * Picks and memoizes up to five series for an anime showcase, drawn from the DataHolder catalog.
 * getAnimeShowcase compares a key built from list sizes against the stored one. It rebuilds only
 * when the key differs or the cached list is empty. A rebuild drops series in adult categories,
 * then ranks anime-category series first, title matches next and the rest of the pool last.
 * invalidate resets both fields so the next call rebuilds.
 */
package com.belbenix.unitvpro

/**
 * Fixed set of up to 5 anime series. Built once per catalog
 * and reused until [DataHolder] lists change.
 */
object AnimeShowcaseCache {

    /**
     * The key is built only from list sizes, so a catalog replaced by one with identical sizes
     * keeps the previous items.
     */
    private var cacheKey: Int = 0

    private var cachedItems: List<SeriesStream> = emptyList()

    /** Stable 1–5 items for the current catalog; empty only when there are no series at all. */
    fun getAnimeShowcase(): List<SeriesStream> {
        val key = computeKey()
        // An empty cached list always forces a rebuild, so an empty catalog is resolved again on
        // every call.
        if (cachedItems.isNotEmpty() && key == cacheKey) return cachedItems
        cachedItems = resolveAnimeItems()
        cacheKey = key
        return cachedItems
    }

    /** Clears cache so the next call picks a new random anime set. */
    fun invalidate() {
        cachedItems = emptyList()
        cacheKey = 0
    }

    /**
     * Example: 120 series and 8 categories give 120 * 31 + 8 = 3728.
     */
    private fun computeKey(): Int =
        DataHolder.allSeries.size * 31 + DataHolder.seriesCategories.size

    private fun resolveAnimeItems(): List<SeriesStream> {
        val pool = resolvePool()
        if (pool.isEmpty()) return emptyList()
        val cats = DataHolder.seriesCategories
        val animeCatIds = CategoryNameUtils.animeSeriesCategoryIds(cats)
        val fromAnimeCats = pool.filter {
            CategoryNameUtils.isAnimeSeriesStream(it, animeCatIds)
        }
        val fromTitles = pool.filter { s ->
            !CategoryNameUtils.isAnimeSeriesStream(s, animeCatIds) &&
                (s.name.contains("anime", ignoreCase = true) ||
                    s.name.contains("animes", ignoreCase = true) ||
                    s.name.contains("crunchyroll", ignoreCase = true) ||
                    s.name.contains("crunchy", ignoreCase = true))
        }
        // Because pool is appended last, ordered holds every pool series exactly once:
        // anime-category ones first, then title matches, then the rest. distinctBy keeps each
        // seriesId's first occurrence.
        val ordered = (fromAnimeCats + fromTitles + pool).distinctBy { it.seriesId }
        return expandToCount(ordered, pool, 5)
    }

    private fun resolvePool(): List<SeriesStream> {
        if (DataHolder.allSeries.isEmpty()) return emptyList()
        // Trimmed ids of categories whose names CategoryNameUtils flags as adult, so they compare
        // equal to the trimmed series ids below.
        val restrictedIds = DataHolder.seriesCategories
            .filter { CategoryNameUtils.isAdultCategoryName(it.categoryName) }
            .map { it.categoryId.trim() }
            .toSet()
        val pool = DataHolder.allSeries.filter { s ->
            val cid = s.categoryId?.trim()
            // Series with a null or blank category id always stay in the pool.
            cid.isNullOrEmpty() || cid !in restrictedIds
        }
        // If every series is in an adult category, the filter is dropped, so the showcase is empty
        // only when allSeries is.
        if (pool.isEmpty()) return DataHolder.allSeries
        return pool
    }

    private fun expandToCount(
        preferred: List<SeriesStream>,
        fullPool: List<SeriesStream>,
        count: Int
    ): List<SeriesStream> {
        // Returns the first count entries when enough are preferred. Otherwise it appends shuffled
        // fullPool entries with unseen ids until count is reached. return@forEach only skips the
        // current element; it does not stop the loop.
        val out = preferred.distinctBy { it.seriesId }.toMutableList()
        if (out.size >= count) return out.take(count)
        fullPool.shuffled().forEach { s ->
            if (out.size >= count) return@forEach
            if (out.none { it.seriesId == s.seriesId }) out.add(s)
        }
        return out.take(count)
    }
}
