/*
 * Holds one movie with its saved playback position, percent and last update time.
 */
package com.belbenix.unitvpro

data class ContinueWatchingMovieItem(
    val movie: VodStream,
    val progressPercent: Int,
    val progressMs: Long,
    val updatedAt: Long
)
