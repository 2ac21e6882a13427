/*
 * Stores the chosen start tab key in private shared preferences and turns it into a label or a tab
 * view id. Reads and writes both check the key against options, so an unknown or stale value
 * becomes TAB_CANAIS. The label and id lookups each read the key through getStartTabKey.
 */
package com.belbenix.unitvpro

import android.content.Context

object MainStartTabManager {
    private const val PREFS = "MAIN_START_TAB_PREFS"
    private const val KEY_START_TAB = "start_tab_key"

    const val TAB_CANAIS = "canais"
    const val TAB_NOVIDADES = "novidades"
    const val TAB_FILMES = "filmes"
    const val TAB_SERIES = "series"
    const val TAB_KIDS = "kids"
    const val TAB_NOVELAS = "novelas"
    const val TAB_ANIME = "anime"

    data class Option(
        val key: String,
        val label: String
    )

    /**
     * A key missing here is never stored or returned; a listed key with no branch in getStartTabId
     * maps to R.id.tab_live.
     */
    val options = listOf(
        Option(TAB_CANAIS, "CANAIS"),
        Option(TAB_NOVIDADES, "NOVIDADES"),
        Option(TAB_FILMES, "FILMES"),
        Option(TAB_SERIES, "SÉRIES"),
        Option(TAB_KIDS, "KIDS"),
        Option(TAB_NOVELAS, "NOVELAS"),
        Option(TAB_ANIME, "ANIME")
    )

    fun getStartTabKey(context: Context): String {
        /**
         * The elvis covers a null from getString. Validation then turns a stored value such as
         * "esportes" into TAB_CANAIS.
         */
        val raw = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_START_TAB, TAB_CANAIS) ?: TAB_CANAIS

        return if (options.any { it.key == raw }) raw else TAB_CANAIS
    }

    fun setStartTabKey(context: Context, key: String) {
        // An invalid key is saved as TAB_CANAIS rather than rejected, and apply writes in the
        // background without reporting failure.
        val safe = if (options.any { it.key == key }) key else TAB_CANAIS
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_START_TAB, safe)
            .apply()
    }

    fun getStartTabLabel(context: Context): String {
        val key = getStartTabKey(context)
        return options.firstOrNull { it.key == key }?.label ?: "CANAIS"
    }

    fun getStartTabId(context: Context): Int {
        return when (getStartTabKey(context)) {
            TAB_FILMES -> R.id.tab_movies
            TAB_SERIES -> R.id.tab_series
            TAB_NOVIDADES -> R.id.tab_highlights
            TAB_KIDS -> R.id.tab_kids_container
            TAB_ANIME -> R.id.tab_anime
            TAB_NOVELAS -> R.id.tab_novelas
            else -> R.id.tab_live
        }
    }
}
