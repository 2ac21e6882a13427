package com.belbenix.unitvpro

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** History and favourites of movies and series, kept as JSON lists in SharedPreferences. */
object HistoryManager {

    private const val PREFS_NAME = "HISTORY_PREFS"
    private const val KEY_HISTORY = "history"
    private const val KEY_FAVORITES = "favorites"
    private val gson = Gson()

    /**
     * Missing, null or malformed JSON gives an empty list, so callers never see an exception.
     */
    private fun getAll(context: Context, key: String): MutableList<HistoryItem> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(key, "[]") ?: "[]"
        val type = object : TypeToken<MutableList<HistoryItem>>() {}.type
        return try {
            gson.fromJson(json, type) ?: mutableListOf()
        } catch (_: Exception) {
            mutableListOf()
        }
    }

    private fun saveAll(context: Context, key: String, list: List<HistoryItem>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(key, gson.toJson(list)).apply()
    }

    /** Newest first. */
    fun getHistory(context: Context): List<HistoryItem> = getAll(context, KEY_HISTORY)

    fun getFavorites(context: Context): List<HistoryItem> = getAll(context, KEY_FAVORITES)

    /** An item opened again moves to the front. */
    fun addToHistory(context: Context, item: HistoryItem) {
        val list = getAll(context, KEY_HISTORY)
        list.removeAll { it.id == item.id && it.type == item.type }
        list.add(0, item)
        saveAll(context, KEY_HISTORY, list)
    }

    fun clearHistory(context: Context) {
        saveAll(context, KEY_HISTORY, emptyList())
    }

    fun isFavorite(context: Context, id: Int, type: ContentType): Boolean =
        getAll(context, KEY_FAVORITES).any { it.id == id && it.type == type }

    /** Removes the item when it is a favourite (same id and type), otherwise adds it first. */
    fun toggleFavorite(context: Context, item: HistoryItem) {
        val list = getAll(context, KEY_FAVORITES)
        if (!list.removeAll { it.id == item.id && it.type == item.type }) list.add(0, item)
        saveAll(context, KEY_FAVORITES, list)
    }

    /** Logout: history and favourites go. */
    fun clearAllSessionData(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
