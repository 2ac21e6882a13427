/*
 * Wraps the standings list and its update text; either may be absent.
 */
package com.belbenix.unitvpro

data class ClassificationResponse(
    val classificacao: List<ClassificacaoItem>? = null,
    val atualizado_em: String? = null
)
