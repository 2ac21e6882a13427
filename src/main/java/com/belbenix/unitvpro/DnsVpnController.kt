/*
 * Drives the DNS VPN: it asks for system VPN consent, starts and stops DnsVpnService through
 * intents, and publishes a three-state status to observers on the main thread. When startVpn gets
 * a consent Intent, it saves the profile, reports CONNECTING and launches the prompt. The caller
 * must then call onPermissionGranted, which reloads that saved profile. Every start goes through
 * doStart, which also merges the profile's servers into the app's DnsManager. CONNECTED is
 * reported only by onServiceConnected, while stopVpn reports DISCONNECTED at once.
 */
package com.belbenix.unitvpro

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/** The status the VPN modal observes is the controller's own. */
typealias DnsVpnStatus = DnsVpnController.Status

object DnsVpnController {

    const val VPN_PERMISSION_REQUEST_CODE = 7412

    enum class Status {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    /**
     * Volatile so that getStatus and isConnected, on any thread, see the latest value written by
     * notify.
     */
    @Volatile
    private var status: Status = Status.DISCONNECTED

    private val uiHandler = Handler(Looper.getMainLooper())
    // Copy-on-write, so observers may be added or removed from any thread, or from a callback,
    // while a status change is being delivered.
    private val observers = CopyOnWriteArrayList<(Status) -> Unit>()

    fun getStatus(): Status = status

    fun addObserver(obs: (Status) -> Unit) {
        observers.add(obs)
        // The new observer gets the current status once, posted to the main thread. It therefore
        // runs later and reads status at that time, not at the moment it was added.
        uiHandler.post { obs(status) }
    }

    fun removeObserver(obs: (Status) -> Unit) {
        observers.remove(obs)
    }

    private fun notify(newStatus: Status) {
        status = newStatus
        // Status is stored before delivery. On the main thread, observers run synchronously; from
        // any other thread, delivery is posted, so observers always run on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            observers.forEach { it(newStatus) }
        } else {
            uiHandler.post {
                observers.forEach { it(newStatus) }
            }
        }
    }

    fun isConnected(): Boolean = status == Status.CONNECTED

    internal fun onServiceConnected() {
        notify(Status.CONNECTED)
    }

    internal fun onServiceDisconnected() {
        notify(Status.DISCONNECTED)
    }

    fun startVpn(activity: Activity, profile: DnsVpnProfile, requestCode: Int = VPN_PERMISSION_REQUEST_CODE) {
        val intent = VpnService.prepare(activity)
        DnsVpnPreferences.saveProfile(activity, profile)
        if (intent != null) {
            notify(Status.CONNECTING)
            activity.startActivityForResult(intent, requestCode)
        } else {
            doStart(activity.applicationContext, profile)
        }
    }

    fun onPermissionGranted(context: Context) {
        val profile = DnsVpnPreferences.loadProfile(context)
        doStart(context.applicationContext, profile)
    }

    /**
     * Without an Activity no consent prompt can be shown. If consent is missing, it calls
     * setVpnEnabled(false) and reports DISCONNECTED instead of starting.
     */
    fun startVpnBackground(context: Context, profile: DnsVpnProfile = DnsVpnPreferences.loadProfile(context)) {
        val intent = VpnService.prepare(context.applicationContext)
        if (intent != null) {
            DnsVpnPreferences.setVpnEnabled(context, false)
            notify(Status.DISCONNECTED)
            return
        }
        doStart(context.applicationContext, profile)
    }

    private fun doStart(context: Context, profile: DnsVpnProfile) {
        DnsVpnPreferences.saveProfile(context, profile)
        DnsVpnPreferences.setVpnEnabled(context, true)
        notify(Status.CONNECTING)
        
        // Aplicar DNS ao DnsManager da aplicação
        applyDnsToManager(context, profile)
        
        val intent = Intent(context, DnsVpnService::class.java).apply {
            action = "com.belbenix.unitvpro.VPN_START"
            putExtra("dns1", profile.dns1)
            putExtra("dns2", profile.dns2)
        }
        try {
            // If the foreground start throws, a plain startService is tried instead.
            context.startForegroundService(intent)
        } catch (e: Exception) {
            context.startService(intent)
        }
    }

    fun stopVpn(context: Context) {
        DnsVpnPreferences.setVpnEnabled(context, false)
        val intent = Intent(context, DnsVpnService::class.java).apply {
            action = "com.belbenix.unitvpro.VPN_STOP"
        }
        context.startService(intent)
        // Reported immediately, without waiting for the service to stop.
        notify(Status.DISCONNECTED)
    }

    private fun applyDnsToManager(context: Context, profile: DnsVpnProfile) {
        try {
            // Does nothing unless the application context is a UnitVApp; any exception here is
            // swallowed, so the VPN start still goes ahead.
            val app = context.applicationContext as? UnitVApp ?: return
            val dnsManager = app.dnsManager
            
            // Combinar DNS existente (servidor) com o DNS otimizado (VPN)
            // Mantém o DNS do servidor como primário e adiciona os otimizados como fallback
            val currentDns = dnsManager.currentDns
            
            // With selected host S, dns1 X and dns2 Y, the list is [S, X, Y]; a blank dns2, or one
            // equal to X, gives [S, X]. With no selection the list is [X, Y], and setDnsList then
            // selects X; otherwise S stays selected. A blank dns1 leaves the manager unchanged.
            if (profile.dns1.isNotBlank()) {
                val dnsList = mutableListOf<String>()
                
                // DNS existente como primário
                currentDns?.let { dnsList.add(it) }

                // DNS otimizado #1
                dnsList.add(profile.dns1)
                
                // DNS otimizado # 2 (se fornecido e diferente do #1)
                if (profile.dns2.isNotBlank() && profile.dns2 != profile.dns1) {
                    dnsList.add(profile.dns2)
                }

                dnsManager.setDnsList(dnsList)
            }
        } catch (e: Exception) {
            // Silencioso
        }
    }
}
