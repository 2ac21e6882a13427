/*
 * One movie entry; only title is non-null, the rest may be absent.
 */
package com.belbenix.unitvpro

data class TmdbMovie(
    val title: String,
    val backdrop_path: String?,
    val poster_path: String?,
    val overview: String?
)
