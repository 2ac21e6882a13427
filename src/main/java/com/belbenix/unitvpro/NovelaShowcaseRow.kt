package com.belbenix.unitvpro

/**
 * Any slot is null when too few series or no matching category exist.
 */
data class NovelaShowcaseRow(
    val banner: SeriesStream?,
    val p1: SeriesStream?,
    val p2: SeriesStream?,
    val globoCatId: String?,
    val intlCatId: String?,
)
