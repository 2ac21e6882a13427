/*
 * Holds one banner, two posters and two category ids; any of them may be null.
 */
package com.belbenix.unitvpro

data class NovelaShowcaseRow(
    val banner: SeriesStream?,
    val poster1: SeriesStream?,
    val poster2: SeriesStream?,
    val globoCatId: String?,
    val intlCatId: String?,
)
