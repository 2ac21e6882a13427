package com.belbenix.unitvpro

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private val repository = UnitVApp.instance.repository
    private val handler = Handler(Looper.getMainLooper())

    internal var activeTabId = R.id.tab_live
    private var panelFastSyncStarted = false
    private var panelConfigRequestInFlight = false
    private var deferredStartupScheduled = false
    private var footballCacheStarted = false
    private var panelRefreshRunnable: Runnable? = null
    private var allChannels: List<LiveStream> = emptyList()
    private var pendingOpenChannelId = -1
    private var pendingOpenCategoryId: String? = null

    /**
     * Startup work is staggered at 900, 1400, 2600 and 4200 ms, and the flag makes it run at most
     * once per activity. Each task checks isFinishing/isDestroyed again, because the activity may
     * close during the delay.
     */
    private fun scheduleDeferredStartupTasks() {
        if (deferredStartupScheduled || isFinishing || isDestroyed) return
        deferredStartupScheduled = true

        handler.postDelayed({
            if (!isFinishing && !isDestroyed) {
                checkNotifications()
                startSpeedUpdates()
            }
        }, 900)

        handler.postDelayed({
            if (!isFinishing && !isDestroyed) refreshPanelConfigOnce(showNotices = true)
        }, 1400)

        handler.postDelayed({
            if (!isFinishing && !isDestroyed) autoReconnectVpnIfNeeded()
        }, 2600)

        handler.postDelayed({
            if (!isFinishing && !isDestroyed) startPanelFastSync()
        }, 4200)
    }

    private fun refreshPanelConfigOnce(showNotices: Boolean) {
        // Prevents overlapping one-shot requests. The flag is cleared only inside the callback, so
        // if getPanelConfig never calls back, later calls return here and do nothing.
        if (panelConfigRequestInFlight) return
        panelConfigRequestInFlight = true
        val mac = getMacAddress(this)
        repository.getPanelConfig(mac) { _ ->
            repository.fetchPurchaseKey(applicationContext, mac) { _ -> }
            runOnUiThread {
                panelConfigRequestInFlight = false
                applyTabsVisibility()
                applyMainButtonsVisibility()
                applyBranding()
                checkNotifications()
                bindAccountExpiryBadge()
                if (showNotices) {
                    GlobalNoticeHelper.showIfActive(this)
                    ExpiryNoticeHelper.showIfNeeded(this)
                }
                // The highlights list is reloaded only when that tab is showing. Other tabs pick
                // up the new config when they are opened.
                if (activeTabId == R.id.tab_highlights) {
                    loadNovidades()
                }
            }
        }
    }

    private fun startFootballCacheOnDemand() {
        if (footballCacheStarted) return
        footballCacheStarted = true
        // Runs at most once per activity. The flag is set before the launch, so a failed preload
        // is swallowed by runCatching and is never retried.
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching { FootballCacheManager.preload(this@MainActivity) }
        }
    }

    private fun startPanelFastSync() {
        if (panelFastSyncStarted) return
        panelFastSyncStarted = true
        val mac = getMacAddress(this)

        // Reconsulta a configuração do painel a cada 5 segundos.
        panelRefreshRunnable?.let { handler.removeCallbacks(it) }
        // Each run queues the next run 5000 ms later, whether or not the previous getPanelConfig
        // has answered, so requests can overlap on a slow network. The loop only stops if
        // panelRefreshRunnable is removed from handler.
        panelRefreshRunnable = object : Runnable {
            override fun run() {
                repository.getPanelConfig(mac) { _ ->
                    runOnUiThread {
                        applyTabsVisibility()
                        applyMainButtonsVisibility()
                        bindAccountExpiryBadge()
                    }
                }
                handler.postDelayed(this, 5000)
            }
        }
        handler.postDelayed(panelRefreshRunnable!!, 5000)
    }

    internal fun applyBranding() {
        BrandingHelper.applyWallpaper(
            this,
            findViewById(R.id.main_bg),
            R.drawable.bg_main
        )

        BrandingHelper.applyLogo(
            this,
            findViewById(R.id.iv_logo_top)
        )

        BrandingHelper.applyAppName(
            findViewById<TextView>(R.id.tv_app_name_top)
        )
    }

    private fun showStartupOverlay() {
        val overlay = findViewById<View>(R.id.main_startup_overlay) ?: return
        overlay.visibility = View.VISIBLE
        overlay.alpha = 1f

        BrandingHelper.applyWallpaper(this, findViewById(R.id.main_startup_bg), R.drawable.bg_main)
        BrandingHelper.applyLogo(this, findViewById(R.id.main_startup_logo), R.drawable.uni_logo)

        // A blank or missing STARTUP_LABEL falls back to the MAC from getMacAddress.
        val label = intent.getStringExtra("STARTUP_LABEL")
            ?.takeIf { it.isNotBlank() }
            ?: getMacAddress(this)
        findViewById<TextView?>(R.id.main_startup_label)?.text = label
    }

    private fun hideStartupOverlay() {
        val overlay = findViewById<View>(R.id.main_startup_overlay) ?: return
        // Returning here keeps a second call from restarting the fade on an overlay that is
        // already hidden.
        if (overlay.visibility != View.VISIBLE) return
        overlay.animate()
            .alpha(0f)
            .setDuration(180)
            .withEndAction {
                overlay.visibility = View.GONE
                // Alpha is reset to 1 after hiding, so the next showStartupOverlay starts fully
                // opaque.
                overlay.alpha = 1f
            }
            .start()
    }

    private fun showParentalLockDialog(onSuccess: () -> Unit) {
        val view = LayoutInflater.from(this).inflate(R.layout.layout_parental_control, null)
        val dialog = AlertDialog.Builder(this).setView(view).setCancelable(false).create()
        val pins = listOf(
            view.findViewById<EditText>(R.id.pin_1),
            view.findViewById<EditText>(R.id.pin_2),
            view.findViewById<EditText>(R.id.pin_3),
            view.findViewById<EditText>(R.id.pin_4)
        )

        pins.forEachIndexed { index, et ->
            et.addTextChangedListener(object : android.text.TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Focus moves forward after one character is typed. The last field (index 3)
                    // has no next field, so focus stays there.
                    if (s?.length == 1 && index < pins.size - 1) pins[index + 1].requestFocus()
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun afterTextChanged(s: android.text.Editable?) {}
            })
        }

        view.findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            val inputPin = pins.joinToString("") { it.text.toString() }
            // When no ADULT_PASS has been saved, the four fields must spell "0000".
            val savedPin = getSharedPreferences("APP_PREFS", android.content.Context.MODE_PRIVATE).getString("ADULT_PASS", "0000")
            if (inputPin == savedPin) {
                dialog.dismiss()
                onSuccess()
            } else {
                Toast.makeText(this, "Senha incorreta", Toast.LENGTH_SHORT).show()
                // All four fields are cleared and focus returns to the first one, so the next try
                // starts from the beginning.
                pins.forEach { it.text.clear() }
                pins[0].requestFocus()
            }
        }

        view.findViewById<Button>(R.id.btn_cancel).setOnClickListener { dialog.dismiss() }
        dialog.show()
        ImmersiveUiHelper.applyDialog(dialog)
    }

    override fun onNewIntent(intent: android.content.Intent?) {
        super.onNewIntent(intent)
        if (intent == null) return
        // Intents are ignored when the license check fails; the current intent is not replaced.
        if (!RuntimeLicenseGuard.check(this)) return

        setIntent(intent)
        // extra_open_channel_id wins over PLAY_CHANNEL_ID. -1 means no channel was asked for.
        pendingOpenChannelId = intent.getIntExtra(
            "extra_open_channel_id",
            intent.getIntExtra("PLAY_CHANNEL_ID", -1)
        )
        pendingOpenCategoryId = intent.getStringExtra("extra_open_category_id")
        val openedFootball = openPendingFootballChannelIfNeeded()
        if (openedFootball) return

        // This reads only PLAY_CHANNEL_ID. A channel sent only as extra_open_channel_id is stored
        // as pending and is not played here.
        val channelId = intent.getIntExtra("PLAY_CHANNEL_ID", -1)
        if (channelId != -1) {
            // Searches the channels already loaded. If the list is still empty or has no such id,
            // nothing is played.
            val channel = allChannels.find { it.streamId == channelId }
            if (channel != null) {
                rememberActiveTab(R.id.tab_live)
                showTvLayout()
                selectTab(findViewById(R.id.tab_live))
                playChannel(channel)
            }
        }
    }

    private fun autoReconnectVpnIfNeeded() {
        if (!DnsVpnPreferences.isVpnEnabled(this)) return
        if (!DnsVpnPreferences.isAutoReconnect(this)) return
        if (DnsVpnController.isConnected()) return

        val appCtx = this
        // The profile is loaded and the 1500 ms wait happens off the main thread. Only the VPN
        // start goes back to the UI thread.
        Thread {
            val profile = DnsVpnPreferences.loadProfile(appCtx)
            Thread.sleep(1500)
            runOnUiThread {
                DnsVpnController.startVpnBackground(appCtx, profile)
            }
        }.start()
    }

    @Deprecated("Kept for VPN permission result compatibility")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A denied permission puts the button back in the disconnected look, since no connection
        // will follow.
        if (requestCode == VPN_REQ_CODE) {
            if (resultCode == RESULT_OK) {
                DnsVpnController.onPermissionGranted(this)
            } else {
                updateVpnButtonTint(DnsVpnController.Status.DISCONNECTED)
                Toast.makeText(this, "PermissÃ£o VPN negada", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun updateVpnButtonTint(status: DnsVpnController.Status) {
        val ivVpn = findViewById<ImageView?>(R.id.iv_vpn) ?: return

        ivVpn.clearColorFilter()
        // Only alpha and scale show the status, because the color filter is cleared. Statuses not
        // listed keep the current values.
        ivVpn.alpha = when (status) {
            DnsVpnController.Status.CONNECTED -> 1f
            DnsVpnController.Status.CONNECTING -> 0.95f
            DnsVpnController.Status.DISCONNECTED -> 0.92f
            else -> ivVpn.alpha
        }

        ivVpn.scaleX = when (status) {
            DnsVpnController.Status.CONNECTED -> 1f
            DnsVpnController.Status.CONNECTING -> 1.05f
            DnsVpnController.Status.DISCONNECTED -> 1f
            else -> ivVpn.scaleX
        }
        ivVpn.scaleY = when (status) {
            DnsVpnController.Status.CONNECTED -> 1f
            DnsVpnController.Status.CONNECTING -> 1.05f
            DnsVpnController.Status.DISCONNECTED -> 1f
            else -> ivVpn.scaleY
        }
    }

    companion object {
        const val TYPE_LIVES = "lives"
        const val TYPE_MOVIES = "movies"
        const val TYPE_SERIES = "series"

        fun getMacAddress(ctx: Context): String {
            val info = UnitVApp.instance.accountManager.accountInfo
            // Uses a fixed fallback MAC when the account has no MAC or a blank one, so callers
            // always get a non-empty string.
            return info?.mac?.ifBlank { null } ?: "00:1A:2B:3C:4D:5E"
        }

        private const val VPN_REQ_CODE = 7412
    }
}
