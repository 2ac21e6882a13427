/*
 * Stores a list of scheduled live items as a single JSON string in private shared preferences.
 * Each public call reads the whole list through getAll, changes it in memory, then writes it all
 * back through save, so every change rewrites the full list.
 */
package com.belbenix.unitvpro

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object LiveScheduleManager {

    private const val PREFS = "LIVE_SCHEDULE_PREFS"
    private const val KEY_ITEMS = "items"

    private val gson = Gson()

    fun getAll(context: Context): List<LiveScheduleItem> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing key gives an empty list, so callers never receive null.
        val json = prefs.getString(KEY_ITEMS, null) ?: return emptyList()
        val type = object : TypeToken<List<LiveScheduleItem>>() {}.type
        return gson.fromJson<List<LiveScheduleItem>>(json, type) ?: emptyList()
    }

    /** Returns true if the item is now scheduled, false if it was removed. */
    fun toggle(context: Context, item: LiveScheduleItem): Boolean {
        val current = getAll(context).toMutableList()
        val idx = current.indexOfFirst { it.id == item.id }
        val added = idx < 0
        if (added) {
            // New items go to the front, so the list runs newest first; matching uses only id, so
            // one item is never stored twice.
            current.add(0, item)
        } else {
            current.removeAt(idx)
        }
        save(context, current)
        return added
    }

    fun remove(context: Context, id: String) {
        val filtered = getAll(context).filterNot { it.id == id }
        save(context, filtered)
    }

    fun isScheduled(context: Context, id: String): Boolean {
        return getAll(context).any { it.id == id }
    }

    private fun save(context: Context, items: List<LiveScheduleItem>) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_ITEMS, gson.toJson(items)).apply()
    }
}
