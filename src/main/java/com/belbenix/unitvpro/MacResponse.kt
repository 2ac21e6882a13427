/*
 * Reply carrying an active flag, a message and nullable credentials and dns.
 */
package com.belbenix.unitvpro

data class MacResponse(
    val active: Boolean,
    val message: String?,
    val username: String?,
    val password: String?,
    val dns: String?
)
