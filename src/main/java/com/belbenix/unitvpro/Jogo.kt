package com.belbenix.unitvpro

import androidx.annotation.Keep

/**
 * Field names are the JSON keys; kept so shrinking does not rename them. data is "yyyy-MM-dd"
 * (or "dd/MM/yyyy", "dd/MM") and hora "HH:mm". A data class: lists of games are compared by value.
 */
@Keep
data class Jogo(
    val data: String? = null,
    val hora: String? = null,
    val liga: String? = null,
    val timeCasa: String? = null,
    val timeFora: String? = null,
    val logoCasa: String? = null,
    val logoFora: String? = null,
    val canal: String? = null,
    val logoCanal: String? = null
)
