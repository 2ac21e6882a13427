/*
 * Holds a purchase-key reply whose resolvedKey prefers a non-blank purchase_key, then a non-blank
 * key, and otherwise returns null.
 */
package com.belbenix.unitvpro

data class PurchaseKeyResponse(
    val success: Boolean? = null,
    val purchase_key: String? = null,
    val key: String? = null,
    val status: String? = null,
    val message: String? = null
) {
    fun resolvedKey(): String? = purchase_key?.takeIf { it.isNotBlank() } ?: key?.takeIf { it.isNotBlank() }
}
