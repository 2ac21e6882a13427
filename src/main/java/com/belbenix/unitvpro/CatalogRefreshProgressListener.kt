/*
 * Shows catalog refresh progress as a done/total count in the tab loading message, posted to the
 * UI thread.
 */
package com.belbenix.unitvpro

private class CatalogRefreshProgressListener(private val activity: MainActivity) : (Int, Int) -> Unit {
    override fun invoke(done: Int, total: Int) {
        activity.runOnUiThread {
            activity.tvTabLoadingMessage.text = "Atualizando biblioteca… ($done/$total)"
        }
    }
}
