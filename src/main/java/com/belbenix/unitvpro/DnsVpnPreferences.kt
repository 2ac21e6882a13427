package com.belbenix.unitvpro

import android.content.Context

object DnsVpnPreferences {

    private const val PREFS_NAME = "DNS_VPN_PREFS"
    private const val KEY_PROFILE = "profile_name"
    private const val KEY_ENABLED = "vpn_enabled"
    private const val KEY_AUTO_RECONNECT = "auto_reconnect"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun saveProfile(context: Context, profile: DnsVpnProfile) {
        prefs(context).edit().putString(KEY_PROFILE, profile.name).apply()
    }

    /** An unknown or missing name gives DEFAULT. */
    fun loadProfile(context: Context): DnsVpnProfile {
        val name = prefs(context).getString(KEY_PROFILE, null)
        return DnsVpnProfile.ALL.firstOrNull { it.name == name } ?: DnsVpnProfile.DEFAULT
    }

    fun setVpnEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun isVpnEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, false)

    fun setAutoReconnect(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_RECONNECT, enabled).apply()
    }

    fun isAutoReconnect(context: Context): Boolean = prefs(context).getBoolean(KEY_AUTO_RECONNECT, false)
}
