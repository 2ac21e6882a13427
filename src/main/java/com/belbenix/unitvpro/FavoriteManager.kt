package com.belbenix.unitvpro

import android.content.Context

/** Live-channel favourites: the stream ids, kept in SharedPreferences. */
object FavoriteManager {

    private const val PREFS_NAME = "FAVORITE_CHANNELS_PREFS"
    private const val KEY_IDS = "stream_ids"

    private fun getIds(context: Context): Set<String> =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getStringSet(KEY_IDS, emptySet()) ?: emptySet()

    fun isFavorite(context: Context, streamId: Int): Boolean = streamId.toString() in getIds(context)

    fun toggleFavorite(context: Context, streamId: Int) {
        val key = streamId.toString()
        // A copy is written back: the set returned by SharedPreferences must not be modified.
        val ids = getIds(context).toMutableSet()
        if (!ids.remove(key)) ids.add(key)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putStringSet(KEY_IDS, ids).apply()
    }

    /** Keeps the order of [allChannels]; safe to call off the main thread. */
    fun getFavoriteChannels(context: Context, allChannels: List<LiveStream>): List<LiveStream> {
        val ids = getIds(context)
        return allChannels.filter { it.streamId.toString() in ids }
    }

    fun clearAll(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
