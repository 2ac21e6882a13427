/*
 * Persists ScheduledProgram entries as one Gson JSON array in SCHEDULE_PREFS. Each public call
 * reads the whole list and, for changes, writes it all back. Entries are keyed by channelId plus
 * startTimestamp, so two programs on one channel with the same start count as one.
 */
package com.belbenix.unitvpro

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object ScheduleManager {

    private const val PREFS_NAME = "SCHEDULE_PREFS"
    private const val KEY_SCHEDULES = "schedules"
    private val gson = Gson()

    private fun getAll(context: Context): MutableList<ScheduledProgram> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_SCHEDULES, "[]") ?: "[]"
        val type = object : TypeToken<MutableList<ScheduledProgram>>() {}.type
        return try {
            // Missing or corrupt JSON gives an empty list instead of an error, and a null result
            // from fromJson does too.
            gson.fromJson(json, type) ?: mutableListOf()
        } catch (_: Exception) {
            mutableListOf()
        }
    }

    private fun saveAll(context: Context, list: List<ScheduledProgram>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_SCHEDULES, gson.toJson(list)).apply()
    }

    fun add(context: Context, program: ScheduledProgram) {
        val list = getAll(context)
        if (list.any { it.channelId == program.channelId && it.startTimestamp == program.startTimestamp }) return
        // Inserts at the front, so the stored order is newest first. getSchedules re-sorts by
        // start time.
        list.add(0, program)
        saveAll(context, list)
    }

    fun remove(context: Context, program: ScheduledProgram) {
        val list = getAll(context)
        // Matches by key rather than equality, so an entry with a different title or scheduledAt
        // is still removed.
        list.removeAll { it.channelId == program.channelId && it.startTimestamp == program.startTimestamp }
        saveAll(context, list)
    }

    fun getSchedules(context: Context): List<ScheduledProgram> {
        return getAll(context).sortedBy { it.startTimestamp }
    }

    fun isScheduled(context: Context, channelId: Int, startTimestamp: Long): Boolean {
        return getAll(context).any { it.channelId == channelId && it.startTimestamp == startTimestamp }
    }

    fun clearAll(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
