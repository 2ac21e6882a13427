/*
 * Reacts to a fast-sync config on the UI thread and checks the maintenance state first, so nothing
 * is rebuilt on a screen that is about to close.
 */
package com.belbenix.unitvpro

import android.content.Intent

/** Handler do fast sync: em manutenção abre a tela de manutenção, senão reaplica a configuração na UI. */
private class PanelFastSyncConfigHandler(
    private val activity: MainActivity
) : (ConfigResponse?) -> Unit {
    override fun invoke(config: ConfigResponse?) {
        // A null config returns before the maintenance check or any UI work.
        if (config == null) return
        activity.runOnUiThread {
            // The maintenance flag is read from DataHolder rather than from config; NEW_TASK with
            // CLEAR_TASK drops the back stack, so Back cannot return here.
            if (DataHolder.maintenance?.isActive == true) {
                activity.startActivity(Intent(activity, MaintenanceActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                })
                activity.finish()
                return@runOnUiThread
            }
            activity.applyBranding()
            activity.applyTabsVisibility()
            activity.applyMainButtonsVisibility()
            activity.checkNotifications()
            activity.bindAccountExpiryBadge()
            // Novidades reload only when the highlights tab is active, while the other refreshes
            // always run.
            if (activity.activeTabId == R.id.tab_highlights) activity.loadNovidades()
        }
    }
}
