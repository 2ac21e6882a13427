/*
 * Holds one series with a single episode's saved progress and update time.
 */
package com.belbenix.unitvpro

data class ContinueWatchingSeriesItem(
    val series: SeriesStream,
    val episodeId: String,
    val progressPercent: Int,
    val progressMs: Long,
    val updatedAt: Long
)
