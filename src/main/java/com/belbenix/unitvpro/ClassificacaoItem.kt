/*
 * One standings row; every column, numeric ones included, is kept as a nullable string.
 */
package com.belbenix.unitvpro

data class ClassificacaoItem(
    val posicao: String? = null,
    val time: String? = null,
    val escudo: String? = null,
    val jogos: String? = null,
    val saldo: String? = null,
    val pontos: String? = null,
    val descricao: String? = null
)
