package com.belbenix.unitvpro

import androidx.annotation.Keep

@Keep
data class GlobalNotice(
    val enabled: Int = 0,
    val title: String? = null,
    val message: String? = null,
    val image: String? = null,
    // Duração em SEGUNDOS; limitada a 1..300 na exibição
    val duration_seconds: Int = 8,
    // Hash do aviso — usado para não repetir o mesmo aviso na sessão
    val notice_hash: String? = null
) {
    /**
     * Only exactly 1 counts as active; 0, 2 or negative values keep the notice hidden.
     */
    val isActive: Boolean get() = enabled == 1
}
