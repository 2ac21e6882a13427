/*
 * Picks up to three series for the showcase by taking one random series each from a
 * streaming-brand category, the novela categories and a Brazilian category, in that order. Each
 * source adds at most one item, and a series whose seriesId is already chosen is skipped. Keyword
 * matching and novela detection come from CategoryNameUtils. The preferred picks, the pool and 3
 * go to expandSeriesToCardCount, and its first three entries become the triple, with null where it
 * returns fewer.
 */
package com.belbenix.unitvpro

fun MainActivity.fetchSeriesShowcaseResult(): SeriesShowcaseTriple {
    val pool = resolveShowcasePool()
    // An empty pool yields three nulls before any category lookup.
    if (pool.isEmpty()) return SeriesShowcaseTriple(null, null, null)

    val cats = DataHolder.seriesCategories
    val catStream = CategoryNameUtils.findSeriesCategoryByKeywords(
        cats,
        listOf(
            "Netflix",
            "Disney",
            "Prime",
            "HBO",
            "Apple",
            "Star",
            "Paramount",
            "Max",
            "Discovery",
            "Series",
            "Séries",
            "Série",
        )
    )
    val novelaIds = CategoryNameUtils.novelaSeriesCategoryIds(cats)
    val catBr = CategoryNameUtils.findSeriesCategoryByKeywords(
        cats,
        listOf("Globo", "Globoplay", "Brasil", "Nacional")
    )

    val preferred = mutableListOf<SeriesStream>()
    if (catStream != null) {
        // Stream category ids are trimmed before comparing, so ids with padding still match.
        val item = pool
            .filter { it.categoryId?.trim() == catStream.categoryId }
            .shuffled()
            .firstOrNull()
        if (item != null && preferred.none { it.seriesId == item.seriesId }) preferred.add(item)
    }
    if (novelaIds.isNotEmpty()) {
        val item = pool
            .filter { it.categoryId?.trim() in novelaIds }
            .shuffled()
            .firstOrNull()
        if (item != null && preferred.none { it.seriesId == item.seriesId }) preferred.add(item)
    }
    if (catBr != null) {
        val item = pool
            .filter { it.categoryId?.trim() == catBr.categoryId }
            .shuffled()
            .firstOrNull()
        if (item != null && preferred.none { it.seriesId == item.seriesId }) preferred.add(item)
    }

    val fill = expandSeriesToCardCount(preferred, pool, 3)
    return SeriesShowcaseTriple(
        fill.getOrNull(0),
        fill.getOrNull(1),
        fill.getOrNull(2)
    )
}
