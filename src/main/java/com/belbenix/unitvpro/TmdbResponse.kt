/*
 * Holds the list of movie entries read from a results array.
 */
package com.belbenix.unitvpro

data class TmdbResponse(val results: List<TmdbMovie>)
