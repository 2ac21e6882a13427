package com.belbenix.unitvpro

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Exempt from RuntimeLicenseGuard: every logout and failed license check lands here, with
 * XTREAM_PREFS already cleared.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var etUser: EditText
    private lateinit var etPassword: EditText
    private lateinit var tvStatus: TextView

    private val repository = UnitVApp.instance.repository
    private val dnsManager = UnitVApp.instance.dnsManager
    private val uiHandler = Handler(Looper.getMainLooper())
    private var triedDnsCount = 0
    private var isMacMode = false
    private var isAuthenticating = false
    private var navigated = false

    // Polls the MAC status every 10 s while MAC mode is shown, as SplashActivity does.
    private val macCheckRunnable = object : Runnable {
        override fun run() {
            if (isMacMode && !isAuthenticating && !navigated) checkMacStatus()
            uiHandler.postDelayed(this, 10000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveUiHelper.apply(this)
        setContentView(R.layout.activity_login)
        BrandingHelper.applyLoginSplashWallpaper(this, findViewById(R.id.login_bg), R.drawable.bg_main)
        BrandingHelper.applyLogo(this, findViewById(R.id.login_logo), R.drawable.uni_logo)
        etUser = findViewById(R.id.et_user)
        etPassword = findViewById(R.id.et_password)
        tvStatus = findViewById(R.id.tv_loading_info_mac)
        val mac = MainActivity.getMacAddress(this)
        findViewById<TextView>(R.id.tv_mac_value).text = "MAC: $mac"
        val prefs = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE)
        etUser.setText(prefs.getString("USER", ""))
        etPassword.setText(prefs.getString("PASS", ""))
        findViewById<View>(R.id.btn_login).setOnClickListener { loginWithForm() }
        findViewById<View>(R.id.btn_switch_mode).setOnClickListener { setMacMode(!isMacMode) }
        // A forced logout cleared the purchase key that MainActivity's license check reads, so the
        // panel config and the key are fetched again as in SplashActivity.
        repository.getPanelConfig(mac) { repository.fetchPurchaseKey(applicationContext, mac) }
        setMacMode(DataHolder.loginType == "MAC")
    }

    private fun setMacMode(enabled: Boolean) {
        isMacMode = enabled
        findViewById<View>(R.id.layout_user_login).visibility = if (enabled) View.GONE else View.VISIBLE
        findViewById<View>(R.id.layout_mac_login).visibility = if (enabled) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.btn_switch_mode).text = if (enabled) "Entrar com usuário" else "Entrar com MAC"
        uiHandler.removeCallbacks(macCheckRunnable)
        if (enabled) macCheckRunnable.run()
    }

    private fun loginWithForm() {
        val user = etUser.text.toString()
        val pass = etPassword.text.toString()
        val dns = dnsManager.currentDns
        if (user.isBlank() || pass.isBlank()) { setStatus("Preencha usuário e senha."); return }
        if (dns == null) { setStatus("Servidor indisponível. Tente novamente."); return }
        triedDnsCount = 0
        performLogin(dns, user, pass)
    }

    private fun checkMacStatus() {
        setStatus("Aguardando ativação...")
        repository.checkMac(MainActivity.getMacAddress(this)) { result ->
            if (navigated || isFinishing || isDestroyed || !isMacMode) return@checkMac
            // A DNS sent by the panel takes priority over the manager's current one.
            val dns = if (!result.dns.isNullOrBlank()) result.dns else dnsManager.currentDns
            if (result.active && dns != null && result.username != null && result.password != null) {
                triedDnsCount = 0
                runOnUiThread { performLogin(dns, result.username, result.password) }
            }
        }
    }

    private fun performLogin(dns: String, user: String, pass: String) {
        if (isAuthenticating || navigated) return
        isAuthenticating = true; triedDnsCount++; setStatus("Validando acesso...")
        repository.login(dns, user, pass) { accessResult ->
            if (navigated || isFinishing || isDestroyed) return@login
            if (accessResult.userInfo?.status == "Active") { saveCredentials(dns, user, pass); saveAccountState(accessResult); preloadEverything(dns, user, pass); return@login }
            isAuthenticating = false
            // As in SplashActivity, each DNS of the list is tried once before the login counts as
            // refused.
            if (triedDnsCount < dnsManager.getDnsCount() && dnsManager.fallback()) { dnsManager.currentDns?.let { performLogin(it, user, pass); return@login } }
            setStatus(if (isMacMode) "Aguardando ativação..." else "Acesso negado. Verifique usuário e senha.")
        }
    }

    private fun preloadEverything(dns: String, user: String, pass: String) {
        setStatus("Preparando conteúdo...")
        // As in SplashActivity, Main opens after 22 s even if preloading has not finished.
        uiHandler.postDelayed({ DataHolder.isDataLoaded = true; navigateToMain() }, 22000)
        lifecycleScope.launch {
            repository.preloadAllDataSequentially(dns, user, pass) { current, total ->
                runOnUiThread {
                    setStatus("Sincronizando... ($current/$total)")
                    if (current >= total) { DataHolder.isDataLoaded = true; navigateToMain() }
                }
            }
        }
    }

    private fun navigateToMain() {
        if (navigated || isFinishing || isDestroyed) return
        navigated = true
        uiHandler.removeCallbacksAndMessages(null)
        startActivity(Intent(this, MainActivity::class.java).apply {
            putExtra("STARTUP_LABEL", MainActivity.getMacAddress(this@LoginActivity))
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        })
        finish()
    }

    private fun setStatus(text: String) { runOnUiThread { if (!isFinishing && !isDestroyed) tvStatus.text = text } }

    override fun onDestroy() { super.onDestroy(); uiHandler.removeCallbacksAndMessages(null) }
    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); if (hasFocus) ImmersiveUiHelper.reapply(this) }
}
