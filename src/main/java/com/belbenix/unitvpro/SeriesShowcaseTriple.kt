/*
 * Holds up to three series for showcase cards; any slot may be null.
 */
package com.belbenix.unitvpro

data class SeriesShowcaseTriple(
    val c1: SeriesStream?,
    val c2: SeriesStream?,
    val c3: SeriesStream?,
)
