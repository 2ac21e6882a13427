/*
 * Mirrors the DNS VPN status into a feedback TextView. The view gets a distinct text color for
 * connecting, connected and disconnected, and it shows the selected profile's name when connected
 * and a prompt when disconnected. The profile is read through a function on each connected update,
 * so a later selection shows up. Any other status leaves the view as it is.
 */
package com.belbenix.unitvpro

import android.graphics.Color
import android.view.View
import android.widget.TextView

private class VpnStatusObserver(
    private val tvFeedback: TextView,
    private val selectedProfile: () -> DnsVpnProfile
) : (DnsVpnController.Status) -> Unit {
    override fun invoke(status: DnsVpnController.Status) {
        when (status) {
            // Connecting changes only visibility and color and keeps whatever text was shown
            // before.
            DnsVpnController.Status.CONNECTING -> {
                tvFeedback.visibility = View.VISIBLE
                tvFeedback.setTextColor(Color.parseColor("#FFC107"))
            }
            DnsVpnController.Status.CONNECTED -> {
                tvFeedback.visibility = View.VISIBLE
                tvFeedback.setTextColor(Color.parseColor("#4CAF50"))
                tvFeedback.text = "DNS ${selectedProfile().name} ativo"
            }
            DnsVpnController.Status.DISCONNECTED -> {
                tvFeedback.visibility = View.VISIBLE
                tvFeedback.setTextColor(Color.parseColor("#BDBDBD"))
                tvFeedback.text = "Selecione um DNS abaixo"
            }
            else -> Unit
        }
    }
}
