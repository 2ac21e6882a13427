/*
 * Builds the continue-watching lists from saved playback progress, and defines marker ids for the
 * favorites and continue-watching categories. Both getters read every progress entry and keep only
 * keys with the right prefix whose id matches a loaded movie or series and whose stored percent is
 * above zero. Both then sort the results newest first by update time. Series entries are collapsed
 * so each series keeps only its most recently updated episode.
 */
package com.belbenix.unitvpro

import android.content.Context

/**
 * Marker ids are matched by exact equality below, so a real category using the same id would be
 * treated as special.
 */
private const val SPECIAL_CATEGORY_CONTINUE = "__continue__"
private const val SPECIAL_CATEGORY_FAVORITES = "__favorites__"

object ContinueWatchingStore {
    fun getMovieItems(context: Context): List<ContinueWatchingMovieItem> {
        return PlaybackProgressStore.allProgressEntries(context)
            .asSequence()
            .mapNotNull { (key, progressMs) ->
                if (!key.startsWith("vod_")) return@mapNotNull null

                // Keys with non-numeric ids, such as vod_abc, are dropped.
                val movieId = key.removePrefix("vod_").toIntOrNull() ?: return@mapNotNull null
                val movie = DataHolder.allMovies.firstOrNull { it.streamId == movieId } ?: return@mapNotNull null
                val progressPercent = PlaybackProgressStore.getPercent(context, key)
                // A positive progressMs with a stored percent of zero or less still leaves the
                // movie out.
                if (progressPercent <= 0) return@mapNotNull null

                ContinueWatchingMovieItem(
                    movie = movie,
                    progressPercent = progressPercent,
                    progressMs = progressMs,
                    updatedAt = PlaybackProgressStore.getUpdatedAt(context, key)
                )
            }
            .sortedByDescending { it.updatedAt }
            .toList()
    }

    fun getSeriesItems(context: Context): List<ContinueWatchingSeriesItem> {
        val latestBySeriesId = linkedMapOf<Int, ContinueWatchingSeriesItem>()

        PlaybackProgressStore.allProgressEntries(context).forEach { (key, progressMs) ->
            if (!key.startsWith("series_")) return@forEach

            // Key layout: series_<seriesId>_<episodeId>
            val body = key.removePrefix("series_")
            val separator = body.indexOf('_')
            // The key is split at the first underscore, so series_12_3_4 gives series 12 and
            // episode 3_4. An index of -1 means there is no underscore, and 0 means the series id
            // is empty; either case drops the key.
            if (separator <= 0) return@forEach

            val seriesId = body.substring(0, separator).toIntOrNull() ?: return@forEach
            val episodeId = body.substring(separator + 1).takeIf { it.isNotBlank() } ?: return@forEach
            val series = DataHolder.allSeries.firstOrNull { it.seriesId == seriesId } ?: return@forEach
            val progressPercent = PlaybackProgressStore.getPercent(context, key)
            if (progressPercent <= 0) return@forEach

            val candidate = ContinueWatchingSeriesItem(
                series = series,
                episodeId = episodeId,
                progressPercent = progressPercent,
                progressMs = progressMs,
                updatedAt = PlaybackProgressStore.getUpdatedAt(context, key)
            )

            val current = latestBySeriesId[seriesId]
            // Only a strictly newer entry replaces the current one, so on equal times the first
            // one seen stays.
            if (current == null || candidate.updatedAt > current.updatedAt) {
                latestBySeriesId[seriesId] = candidate
            }
        }

        // The linked map keeps first-seen order, but the returned order comes only from this sort.
        return latestBySeriesId.values.sortedByDescending { it.updatedAt }
    }
}

fun specialFavoriteCategory(label: String = "Favoritos"): Category = Category(SPECIAL_CATEGORY_FAVORITES, label)

fun specialContinueCategory(label: String = "Continuar assistindo"): Category = Category(SPECIAL_CATEGORY_CONTINUE, label)

fun String.isSpecialFavoritesCategory(): Boolean = this == SPECIAL_CATEGORY_FAVORITES

fun String.isSpecialContinueCategory(): Boolean = this == SPECIAL_CATEGORY_CONTINUE
