package com.belbenix.unitvpro

import android.app.Notification
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * DNS-only VPN started and stopped by DnsVpnController. The tunnel routes nothing: it only gives
 * the device the profile's resolvers. Its status goes back through the controller's hooks.
 */
class DnsVpnService : VpnService() {

    private var tunnel: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopTunnel()
            return START_NOT_STICKY
        }
        // Started with startForegroundService, so it must turn foreground at once.
        startForeground(NOTIFICATION_ID, buildNotification())
        tunnel?.close()
        val servers = listOf(intent?.getStringExtra("dns1").orEmpty(), intent?.getStringExtra("dns2").orEmpty())
            .filter { it.isNotBlank() }.distinct().ifEmpty { FALLBACK_DNS }
        // establish() gives null when the VPN permission is missing, and a host without a VPN
        // device (Robolectric) fails with an Error; like the controller's background start, the
        // VPN is then marked disabled.
        tunnel = try {
            Builder().setSession("DNS").addAddress(TUN_ADDRESS, 32)
                .apply { servers.forEach { addDnsServer(it) } }
                .establish()
        } catch (e: Throwable) {
            null
        }
        if (tunnel == null) {
            DnsVpnPreferences.setVpnEnabled(this, false)
            stopTunnel()
        } else {
            DnsVpnController.onServiceConnected()
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        DnsVpnPreferences.setVpnEnabled(this, false)
        stopTunnel()
    }

    override fun onDestroy() {
        // A tunnel still open here means the system stopped the service.
        tunnel?.let {
            it.close()
            tunnel = null
            DnsVpnController.onServiceDisconnected()
        }
        super.onDestroy()
    }

    private fun stopTunnel() {
        tunnel?.close()
        tunnel = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        DnsVpnController.onServiceDisconnected()
    }

    private fun buildNotification(): Notification {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW).setName("VPN DNS").build()
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.dns)
            .setContentTitle("VPN DNS ativa")
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val ACTION_STOP = "com.belbenix.unitvpro.VPN_STOP"
        private const val CHANNEL_ID = "dns_vpn"
        private const val NOTIFICATION_ID = 7412
        private const val TUN_ADDRESS = "10.111.222.1"
        private val FALLBACK_DNS = listOf("8.8.8.8", "8.8.4.4")
    }
}
