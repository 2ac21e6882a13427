/*
 * Holds one saved entry, stamped with the current time unless a timestamp is given.
 */
package com.belbenix.unitvpro

data class HistoryItem(
    val id: Int,
    val name: String,
    val icon: String?,
    val type: ContentType,
    val timestamp: Long = System.currentTimeMillis(),
    val container: String? = null,
    val categoryId: String? = null
)
