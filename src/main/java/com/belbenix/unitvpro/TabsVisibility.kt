/*
 * Holds one on/off flag per content tab, where only the value 1 counts as shown, and looks a flag
 * up by its tab key.
 */
package com.belbenix.unitvpro

data class TabsVisibility(
    val novidades: Int = 1,
    val canais: Int = 1,
    val filmes: Int = 1,
    val series: Int = 1,
    val anime: Int = 1,
    val novelas: Int = 1,
    val kids: Int = 1,
    val futebol: Int = 1
) {
    /**
     * Any key not listed falls to the else branch, so isEnabled("music") returns true.
     */
    fun isEnabled(key: String): Boolean {
        return when (key) {
            "novidades" -> novidades == 1
            "canais" -> canais == 1
            "filmes" -> filmes == 1
            "series" -> series == 1
            "anime" -> anime == 1
            "novelas" -> novelas == 1
            "kids" -> kids == 1
            "futebol" -> futebol == 1
            else -> true
        }
    }
}
