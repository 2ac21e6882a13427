/*
 * Reads and writes two live TV settings in their own private preferences file: whether grouping is
 * on, which defaults to true, and a preferred quality stored as its text value.
 */
package com.belbenix.unitvpro

import android.content.Context

object LiveTvPrefs {

    private const val PREFS = "LIVE_TV_PREFS"
    private const val KEY_GROUP_ENABLED = "group_enabled"
    private const val KEY_DEFAULT_QUALITY = "default_quality"

    enum class PreferredQuality(val value: String) {
        SD("SD"),
        HD("HD"),
        FHD("FHD");

        companion object {
            fun from(value: String?): PreferredQuality {
                // Matching ignores case, so "hd" gives HD, while null or any unknown text falls
                // back to SD.
                return values().firstOrNull { it.value.equals(value, ignoreCase = true) } ?: SD
            }
        }
    }

    fun isGroupingEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_GROUP_ENABLED, true)
    }

    fun setGroupingEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_GROUP_ENABLED, enabled)
            .apply()
    }

    fun getPreferredQuality(context: Context): PreferredQuality {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Unreadable stored text also ends up as SD, because from never fails.
        val value = prefs.getString(KEY_DEFAULT_QUALITY, PreferredQuality.SD.value)
        return PreferredQuality.from(value)
    }

    /**
     * apply saves in the background and gives no result.
     */
    fun setPreferredQuality(context: Context, quality: PreferredQuality) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_DEFAULT_QUALITY, quality.value)
            .apply()
    }
}
