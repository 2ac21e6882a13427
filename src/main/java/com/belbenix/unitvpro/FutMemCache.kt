package com.belbenix.unitvpro

/**
 * Cache em memória (sessão) para o módulo Futebol:
 * jogos de hoje/amanhã e classificação.
 */
object FutMemCache {
    /**
     * Null means not loaded yet in this process; an empty list is a loaded result with no games.
     */
    var today: List<Jogo>? = null
    var tomorrow: List<Jogo>? = null
    var table: List<ClassificacaoItem>? = null

    /**
     * Resets all three lists to null so the next read has to reload them.
     */
    fun clear() {
        today = null
        tomorrow = null
        table = null
    }
}
