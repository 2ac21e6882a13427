/*
 * Stores a per-type category order and hidden set in shared preferences and applies them to a
 * category list. Each type (live, movies, series) gets its own order key and hidden key, and both
 * hold ids joined by "||". The save and hide calls write those strings, and apply reads them back
 * on each call. Locked ids are never saved, hidden or reordered.
 */
package com.belbenix.unitvpro

import android.content.Context

object CategoryPreferencesManager {
    private const val PREF = "CATEGORY_ORDER_PREFS"
    private const val KEY_ORDER_PREFIX = "order_"
    private const val KEY_HIDDEN_PREFIX = "hidden_"

    // Tipos suportados
    const val TYPE_LIVE = "live"
    const val TYPE_MOVIES = "movies"
    const val TYPE_SERIES = "series"

    // Categorias “fixas” que não devem ser rearranjadas/ocultas
    private val lockedIds = setOf("-1", "0", "__favorites__", "__continue__")

    /**
     * Returns locked categories first in their input order, then the visible ones sorted by saved
     * position. For example, with saved "b||a", input [0, a, b, c] and c hidden, the result is [0,
     * b, a].
     */
    fun apply(context: Context, type: String, categories: List<Category>): List<Category> {
        if (categories.isEmpty()) return categories

        val hidden = getHiddenIds(context, type)
        val orderIds = getOrderIds(context, type)
        // Maps each saved id to its position. Ids missing from the saved order sort after all
        // saved ones.
        val orderIndex = orderIds.withIndex().associate { it.value to it.index }

        // Separa categorias fixas (mantém no topo, na ordem original)
        val fixed = categories.filter { it.categoryId in lockedIds }

        // Filtra ocultas
        val visible = categories.filter { it.categoryId !in lockedIds && it.categoryId !in hidden }

        // Aplica ordem salva; os que não têm índice ficam no fim na ordem original
        val ordered = visible.sortedWith(
            compareBy<Category>(
                { orderIndex[it.categoryId] ?: Int.MAX_VALUE },
                { categories.indexOf(it) } // estabilidade
            )
        )

        return fixed + ordered
    }

    fun saveOrder(context: Context, type: String, categories: List<Category>) {
        // Only the ids passed in are stored, so a category missing from this list loses its saved
        // position.
        val orderIds = categories
            .filter { it.categoryId !in lockedIds } // ignora fixas
            .map { it.categoryId }.joinToString("||")
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(KEY_ORDER_PREFIX + type, orderIds)
            .apply()
    }

    fun setHidden(context: Context, type: String, categoryId: String, hidden: Boolean) {
        if (categoryId in lockedIds) return // não oculta fixas
        // Reads, changes and rewrites the whole set, and adding a duplicate leaves it unchanged.
        val set = getHiddenIds(context, type).toMutableSet()
        if (hidden) set.add(categoryId) else set.remove(categoryId)
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(KEY_HIDDEN_PREFIX + type, set.joinToString("||"))
            .apply()
    }

    fun isHidden(context: Context, type: String, categoryId: String): Boolean {
        return getHiddenIds(context, type).contains(categoryId)
    }

    fun getOrderIds(context: Context, type: String): List<String> {
        val s = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY_ORDER_PREFIX + type, "") ?: ""
        // An empty or missing value splits to a single blank entry, which the filter drops, giving
        // an empty list.
        return s.split("||").map { it.trim() }.filter { it.isNotEmpty() }
    }

    fun getHiddenIds(context: Context, type: String): Set<String> {
        val s = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY_HIDDEN_PREFIX + type, "") ?: ""
        return s.split("||").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    }

    /**
     * With both keys removed, apply keeps the input order and shows every category.
     */
    fun reset(context: Context, type: String) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .remove(KEY_ORDER_PREFIX + type)
            .remove(KEY_HIDDEN_PREFIX + type)
            .apply()
    }
}
