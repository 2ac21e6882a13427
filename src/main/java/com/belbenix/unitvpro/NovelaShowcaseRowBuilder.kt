/*
 * Builds a showcase row from three series that favour novela categories, plus the ids of the first
 * categories whose names match Globo or the international keywords.
 */
package com.belbenix.unitvpro

suspend fun buildNovelaShowcaseRow(activity: MainActivity): NovelaShowcaseRow {
    val pool = activity.resolveShowcasePool()
    val seriesCats = DataHolder.seriesCategories
    val novelaIds = CategoryNameUtils.novelaSeriesCategoryIds(seriesCats)
    val novelaPriority =
        if (novelaIds.isNotEmpty()) pool.filter { it.categoryId?.trim() in novelaIds } else pool
    // Priority series come first, and distinctBy keeps the first copy, so each seriesId appears
    // once.
    val ordered = (novelaPriority.shuffled() + pool.shuffled()).distinctBy { it.seriesId }
    val three = activity.expandSeriesToCardCount(ordered, pool, 3)
    val globo = seriesCats.firstOrNull { cat ->
        CategoryNameUtils.categoryContainsKeyword(cat.categoryName, "Globo")
    }
    val intlKeywords = listOf(
        "Internacional", "Mexico", "Turca", "Turco", "Mexicana", "Colombiana",
    )
    val intl = seriesCats.firstOrNull { cat ->
        CategoryNameUtils.categoryContainsAnyKeyword(cat.categoryName, intlKeywords)
    }
    return NovelaShowcaseRow(
        banner = three.getOrNull(0),
        poster1 = three.getOrNull(1),
        poster2 = three.getOrNull(2),
        globoCatId = globo?.categoryId,
        intlCatId = intl?.categoryId,
    )
}
