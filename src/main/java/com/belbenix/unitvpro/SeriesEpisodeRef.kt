package com.belbenix.unitvpro

/**
 * Handed to the player as JSON (SERIES_EPISODES_JSON); the property names are the JSON keys.
 */
data class SeriesEpisodeRef(val id: String, val extension: String, val title: String)
