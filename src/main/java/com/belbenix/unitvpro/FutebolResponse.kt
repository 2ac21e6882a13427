/*
 * Gson-style response holding a list of matches and their total count.
 */
package com.belbenix.unitvpro

import androidx.annotation.Keep

@Keep
data class FutebolResponse(
    val jogos: List<Jogo>? = null,
    val total: Int? = null
)
