/*
 * Decides whether a screen may run on a license key, letting login, splash and maintenance screens
 * through. check blocks when the validation endpoint is untrusted, when no key is found in
 * DataHolder or cached prefs, or when LicenseGate rejects it. block wipes the session through
 * clearSession and restarts at LoginActivity in a fresh task.
 */
package com.belbenix.unitvpro

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

object RuntimeLicenseGuard {
    /**
     * Set by the first block call and reset 1200 ms after the redirect starts. While it is set,
     * further block calls return at once.
     */
    @Volatile
    private var redirecting = false

    fun check(activity: Activity): Boolean {
        if (activity is LoginActivity || activity is SplashActivity || activity is MaintenanceActivity) return true

        val app = activity.applicationContext
        if (!SecureConfig.isValidationEndpointTrusted()) {
            block(activity)
            return false
        }

        val prefs = app.getSharedPreferences("PANEL_SECURITY_PREFS", Context.MODE_PRIVATE)
        val cachedKey = prefs.getString("PURCHASE_KEY", null)
        // A blank in-memory key falls back to the cached one. For example, "" in DataHolder with
        // "abc" cached yields "abc".
        val key = (DataHolder.purchaseKey?.takeIf { it.isNotBlank() } ?: cachedKey)

        if (key.isNullOrBlank()) {
            block(activity)
            return false
        }

        if (!LicenseGate.isValid(app, key, true)) {
            block(activity)
            return false
        }
        return true
    }

    fun block(activity: Activity) {
        if (activity is LoginActivity || activity is SplashActivity || activity is MaintenanceActivity) return
        if (redirecting) return
        redirecting = true

        val app = activity.applicationContext
        clearSession(app)

        activity.runOnUiThread {
            val intent = Intent(activity, LoginActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            activity.startActivity(intent)
            activity.finish()
            // Block calls made within this delay do nothing, so overlapping redirects are not
            // started.
            Handler(Looper.getMainLooper()).postDelayed({ redirecting = false }, 1200)
        }
    }

    fun clearSession(context: Context) {
        val app = context.applicationContext
        // Each cleanup step wrapped in runCatching fails alone without stopping the rest.
        runCatching { SharedPlayerManager.release() }
        runCatching { DataHolder.clearStreamingData() }
        DataHolder.purchaseKey = null
        DataHolder.purchaseKeyLoaded = false
        DataHolder.purchaseKeyValidationEnabled = false

        runCatching { UnitVApp.instance.dnsManager.clear() }
        runCatching { UnitVApp.instance.repository.clearLocalSessionCache(app) }

        runCatching {
            // commit writes synchronously, so the data is gone before clearSession returns and
            // block starts the redirect.
            app.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit().clear().commit()
        }
        runCatching {
            app.getSharedPreferences("PANEL_SECURITY_PREFS", Context.MODE_PRIVATE).edit()
                .remove("PURCHASE_KEY")
                .putBoolean("PURCHASE_KEY_VALIDATION_ENABLED", false)
                .commit()
        }

        LicenseGate.clear(app)
    }
}
