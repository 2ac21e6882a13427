/*
 * Keeps an in-memory list of DNS hosts and persists only the selected host in SharedPreferences
 * under CURRENT_DNS. Because the list itself is not saved, it must be supplied again through
 * setDnsList before fallback can rotate through it.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.util.Log

class DnsManager(context: Context) {

    private val prefs = context.getSharedPreferences("DNS_PREFS", Context.MODE_PRIVATE)
    private var dnsList: List<String> = emptyList()

    var currentDns: String? = prefs.getString("CURRENT_DNS", null)
        private set // Permite LEITURA publicamente, mas ESCRITA apenas dentro desta classe

    fun setDnsList(list: List<String>) {
        dnsList = list
        // A saved host that is still in the new list stays selected; otherwise the first entry is
        // chosen, or null when the list is empty.
        if (currentDns == null || !dnsList.contains(currentDns)) {
            currentDns = dnsList.firstOrNull()
            saveCurrentDns()
        }
    }

    fun getDnsCount(): Int = dnsList.size

    fun fallback(): Boolean {
        if (dnsList.size <= 1) return false // nada para fazer fallback
        val currentIndex = dnsList.indexOf(currentDns)
        // If the current host is not in the list, indexOf gives -1 and the first entry is chosen.
        // With [A, B, C] and C selected, (2 + 1) % 3 = 0 picks A.
        val nextIndex = (currentIndex + 1) % dnsList.size
        currentDns = dnsList[nextIndex]
        saveCurrentDns()
        Log.d("DnsManager", "Fallback to DNS: $currentDns")
        return true
    }

    private fun saveCurrentDns() {
        prefs.edit().putString("CURRENT_DNS", currentDns).apply()
    }

    fun clear() {
        currentDns = null
        prefs.edit().remove("CURRENT_DNS").apply()
    }
}
