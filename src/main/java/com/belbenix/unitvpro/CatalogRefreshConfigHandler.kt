/*
 * Once a catalog refresh hands over its config, reapplies branding, tab and button visibility,
 * notifications, the expiry badge and novidades, all on the UI thread.
 */
package com.belbenix.unitvpro

private class CatalogRefreshConfigHandler(private val activity: MainActivity) : (ConfigResponse?) -> Unit {
    override fun invoke(config: ConfigResponse?) {
        activity.runOnUiThread {
            activity.applyBranding()
            activity.applyTabsVisibility()
            activity.applyMainButtonsVisibility()
            activity.checkNotifications()
            activity.bindAccountExpiryBadge()
            activity.loadNovidades()
        }
    }
}
