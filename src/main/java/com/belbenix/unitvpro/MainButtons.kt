/*
 * Holds on/off flags for a set of buttons, each defaulting to 1, and answers by string key whether
 * one is enabled.
 */
package com.belbenix.unitvpro

data class MainButtons(
    val clock: Int = 1,
    val refresh: Int = 1,
    val dns: Int = 1,
    val history: Int = 1,
    val notification: Int = 1,
    val profile: Int = 1,
    val settings: Int = 1
) {
    fun isEnabled(key: String): Boolean {
        // Unknown keys count as enabled, and any value other than 1 disables.
        return when (key) {
            "clock" -> clock == 1
            "refresh" -> refresh == 1
            "dns" -> dns == 1
            "history" -> history == 1
            "notification" -> notification == 1
            "profile" -> profile == 1
            "settings" -> settings == 1
            else -> true
        }
    }
}
