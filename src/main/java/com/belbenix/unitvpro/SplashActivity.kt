/*
 * Runs the startup screen: it checks the validation endpoint, loads panel config and the purchase
 * key, then picks USER mode, which opens the login screen, or MAC mode, which signs in with saved
 * credentials or polls the MAC status every 10 s. After a successful login it preloads content and
 * opens MainActivity. Repository callbacks can arrive late or more than once, so each one rechecks
 * the shared flags navigated, licenseBootstrapComplete, licenseRejected and isAuthenticating
 * before acting. uiHandler holds the timeouts and retries, and autoCheckHandler holds only the
 * polling task, so pausing stops polling without cancelling the timeouts.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {

    private lateinit var splashLogo: ImageView
    private lateinit var splashLabel: TextView
    private lateinit var splashMacTitle: TextView
    private lateinit var splashStatus: TextView
    private lateinit var splashProgress: ProgressBar
    private lateinit var splashVersionFooter: TextView

    private val repository = UnitVApp.instance.repository
    private val dnsManager = UnitVApp.instance.dnsManager
    private val uiHandler = Handler(Looper.getMainLooper())
    private val autoCheckHandler = Handler(Looper.getMainLooper())
    /**
     * Counts login attempts in the current DNS fallback chain. It is reset to 0 before each new
     * chain and compared with dnsManager.getDnsCount() to stop the fallback.
     */
    private var triedDnsCount = 0
    private var isMacMode = true
    private var isAuthenticating = false
    /**
     * Set just before leaving the screen. Every callback and timer checks it, so a late result
     * cannot start a second navigation.
     */
    private var navigated = false
    private var licenseBootstrapComplete = false
    private var licenseRejected = false

    /**
     * Reposts itself every 10000 ms whether or not it ran a check, so it keeps going until
     * stopAutoCheck removes it. The guard skips checks until bootstrap is done and while a login
     * is in flight.
     */
    private val autoCheckRunnable = object : Runnable {
        override fun run() {
            if (!navigated && !licenseRejected && licenseBootstrapComplete && isMacMode && !isAuthenticating) {
                checkMacStatusSilently(getMacAddress())
            }
            autoCheckHandler.postDelayed(this, 10000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveUiHelper.apply(this)
        setContentView(R.layout.activity_splash)
        BrandingAssetCache.restoreToMemory(applicationContext)
        // Views must be bound before applySplashVisuals reads these lateinit fields. Otherwise its
        // catch-all would swallow the error and leave the footer blank.
        initViews()
        applySplashVisuals(showVersion = true)
        startFlow()
    }

    private fun initViews() {
        splashLogo = findViewById(R.id.splash_logo)
        splashLabel = findViewById(R.id.tv_version)
        splashMacTitle = findViewById(R.id.tv_mac_title)
        splashStatus = findViewById(R.id.tv_splash_status)
        splashProgress = findViewById(R.id.splash_progress)
        splashVersionFooter = findViewById(R.id.tv_splash_version_footer)
    }

    private fun startFlow() {
        val mac = getMacAddress()
        setStatus("Preparando aplicativo...")
        // Failing this check sets licenseRejected and returns before any timer or request is
        // started, so the screen stays on the error text.
        if (!SecureConfig.isValidationEndpointTrusted()) {
            licenseRejected = true
            setStatus("Erro de integridade do aplicativo.")
            return
        }
        // Watchdog: if the config and key callbacks have not completed bootstrap within 45000 ms,
        // the fallback path takes over using the previously saved login mode.
        uiHandler.postDelayed({
            if (!navigated && !licenseRejected && !licenseBootstrapComplete) continueFlowWithoutBlocking(mac)
        }, 45000)
        repository.getPanelConfig(mac) { _ ->
            BrandingAssetCache.saveCurrent(applicationContext)
            runOnUiThread { applySplashLoginWallpaper() }
            setStatus("Preparando aplicativo...")
            repository.fetchPurchaseKey(applicationContext, mac) { key ->
                if (navigated || isFinishing || isDestroyed) return@fetchPurchaseKey
                // An unavailable key is not fatal when LicenseGate still accepts the stored license;
                // marking the key as loaded lets the fallback path continue later.
                if (key == DataRepository.PURCHASE_KEY_UNAVAILABLE && LicenseGate.isValid(applicationContext)) {
                    DataHolder.purchaseKeyLoaded = true
                }
                if (key == DataRepository.PURCHASE_KEY_UNAVAILABLE && !LicenseGate.isValid(applicationContext)) {
                    handleLicenseRejected()
                    return@fetchPurchaseKey
                }
                licenseBootstrapComplete = true
                licenseRejected = false
                if (DataHolder.maintenance?.isActive == true) { openMaintenance(); return@fetchPurchaseKey }
                // Any loginType other than "USER", including null, means MAC mode. The choice is
                // saved so continueFlowWithoutBlocking can reuse it if this callback never
                // arrives.
                val panelMode = if (DataHolder.loginType == "USER") "USER" else "MAC"
                getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE).edit().putString("LOGIN_MODE", panelMode).apply()
                if (panelMode == "USER") {
                    isMacMode = false
                    // Login assets are preloaded first, and the login screen opens only from their
                    // completion callback.
                    BrandingAssetCache.preloadLoginAssets(applicationContext) {
                        openLogin()
                    }
                } else {
                    isMacMode = true
                    runOnUiThread {
                        applySplashVisuals(showVersion = false)
                        applySplashLoginWallpaper()
                        showMacIdentity(mac)
                        setStatus("Preparando acesso...")
                        splashProgress.visibility = View.VISIBLE
                    }
                    startMacAccessFlow()
                }
            }
        }
    }

    /**
     * Retries every 8000 ms until DataHolder.purchaseKeyLoaded is set. For example, the watchdog
     * fires at 45 s and the key loads at 50 s, so the retry at 53 s proceeds. It stops early once
     * any exit flag is set.
     */
    private fun continueFlowWithoutBlocking(mac: String) {
        if (navigated || isFinishing || isDestroyed || licenseRejected || licenseBootstrapComplete) return
        if (!DataHolder.purchaseKeyLoaded) {
            setStatus("Preparando acesso...")
            uiHandler.postDelayed({ continueFlowWithoutBlocking(mac) }, 8000)
            return
        }
        if (!LicenseGate.isValid(applicationContext)) {
            handleLicenseRejected()
            return
        }
        licenseBootstrapComplete = true
        licenseRejected = false
        // Read from the saved LOGIN_MODE value rather than DataHolder, defaulting to "MAC" when
        // nothing was saved.
        val mode = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE).getString("LOGIN_MODE", "MAC") ?: "MAC"
        if (mode == "USER") { openLogin(); return }
        isMacMode = true
        runOnUiThread { applySplashVisuals(showVersion = false); applySplashLoginWallpaper(); showMacIdentity(mac); setStatus("Preparando acesso..."); splashProgress.visibility = View.VISIBLE }
        startMacAccessFlow()
    }

    private fun startMacAccessFlow() {
        val prefs = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE); val savedUser = prefs.getString("USER", "") ?: ""; val savedPass = prefs.getString("PASS", "") ?: ""; val savedDns = prefs.getString("DNS", "") ?: ""

        // All three saved values must be non-blank to attempt a warm start. If any is blank, the
        // screen checks the MAC once and then polls.
        if (savedDns.isNotBlank() && savedUser.isNotBlank() && savedPass.isNotBlank()) {
            // A warm-start failure is ignored so that the delayed login still runs.
            try { repository.tryWarmStartFromCache(this, savedDns, savedUser, savedPass) } catch (_: Throwable) {}
            setStatus("Preparando acesso salvo...")
            uiHandler.postDelayed({ triedDnsCount = 0; performLogin(savedDns, savedUser, savedPass, silentFailure = true) }, 450)
        } else { checkMacStatusSilently(getMacAddress()); startAutoCheck() }
    }

    /**
     * With showVersion true, the MAC title is hidden and the label blanked. With false, the label
     * is left for showMacIdentity to fill.
     */
    private fun applySplashVisuals(showVersion: Boolean) {
        try {
            findViewById<ImageView?>(R.id.splash_bg)?.setImageResource(R.drawable.bg_main)
            BrandingHelper.applyLogo(this, splashLogo, R.drawable.uni_logo)
            val vName = packageManager.getPackageInfo(packageName, 0).versionName

            splashVersionFooter.text = "v$vName"

            if (showVersion) {
                splashMacTitle.visibility = View.GONE
                splashLabel.text = ""
            }
        } catch (_: Throwable) {}
    }

    private fun applySplashLoginWallpaper() {
        try { BrandingHelper.applyLoginSplashWallpaper(this, findViewById(R.id.splash_bg), R.drawable.bg_main) } catch (_: Throwable) {}
    }

    private fun showMacIdentity(mac: String) { splashMacTitle.visibility = View.VISIBLE; splashLabel.text = mac }

    private fun checkMacStatusSilently(mac: String) {
        if (!licenseBootstrapComplete || licenseRejected || isAuthenticating || navigated) return
        setStatus("Preparando acesso...")
        repository.checkMac(mac) { result ->
            if (navigated || isFinishing || isDestroyed) return@checkMac
            if (result.active) {
                // Uses the DNS from the result when it has one, otherwise the manager's current
                // DNS. Login starts only if DNS, username and password are all present; otherwise
                // polling continues.
                val urlToUse = if (!result.dns.isNullOrBlank()) result.dns else dnsManager.currentDns
                if (urlToUse != null && result.username != null && result.password != null) {
                    stopAutoCheck(); triedDnsCount = 0; runOnUiThread { performLogin(urlToUse, result.username, result.password) }
                } else setStatus("Aguardando dados do acesso MAC...")
            } else setStatus("Aguardando...")
        }
    }

    private fun performLogin(dns: String, user: String, pass: String, silentFailure: Boolean = false) {
        // A login requested before bootstrap restarts the whole startup flow, which also registers
        // another 45 s watchdog.
        if (!licenseBootstrapComplete || licenseRejected) { setStatus("Preparando aplicativo..."); startFlow(); return }
        // isAuthenticating blocks overlapping logins, whether they come from polling, the warm
        // start or a fallback retry.
        if (isAuthenticating || navigated) return
        isAuthenticating = true; triedDnsCount++; setStatus("Validando acesso..."); splashProgress.visibility = View.VISIBLE
        repository.login(dns, user, pass) { accessResult ->
            if (navigated || isFinishing || isDestroyed) return@login
            val status = accessResult?.userInfo?.status
            // On success, isAuthenticating stays true, which keeps polling and other logins out
            // while content preloads. saveCredentials also resets LOGIN_MODE to "MAC".
            if (status == "Active") { saveCredentials(dns, user, pass); saveAccountState(accessResult!!); preloadEverything(dns, user, pass) }
            else { if (triedDnsCount < dnsManager.getDnsCount() && dnsManager.fallback()) { val nextDns = dnsManager.currentDns; if (nextDns != null) { isAuthenticating = false; performLogin(nextDns, user, pass, silentFailure); return@login } } ; isAuthenticating = false; setStatus(if (silentFailure) "Preparando acesso..." else "Aguardando..."); startAutoCheck() }
        }
    }

    private fun openLogin() { navigateTo(LoginActivity::class.java, clearTask = true) }
    private fun openMaintenance() { navigateTo(MaintenanceActivity::class.java, clearTask = true) }

    private fun preloadEverything(dns: String, user: String, pass: String) {
        setStatus("Preparando conteúdo...")

        // Fallback timeout: after 22000 ms the app navigates even if the preload is unfinished.
        // navigateToMain clears uiHandler, so this timer is cancelled if progress completes first.
        uiHandler.postDelayed({ if (!navigated) { DataHolder.isDataLoaded = true; navigateToMain() } }, 22000)

        lifecycleScope.launch {
            repository.preloadAllDataSequentially(dns, user, pass) { current, total ->
                runOnUiThread {
                    setStatus("Sincronizando... ($current/$total)")
                    // Navigation happens on the first progress report where current reaches total.
                    // The navigated flag ignores any later report.
                    if (current >= total && !navigated) {
                        DataHolder.isDataLoaded = true; navigateToMain()
                        BrandingAssetCache.preloadAppAssets(applicationContext) { }
                        // Not the activity's scope: the activity finishes right after navigating,
                        // and the 8 s wait below must outlive it.
                        CoroutineScope(Dispatchers.IO).launch {
                            try { ShowcaseIndexer.indexAllAsync(applicationContext) } catch (_: Throwable) {}
                            delay(8000); try { FootballCacheManager.preload(applicationContext) } catch (_: Throwable) {}
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the session and stops polling. With licenseRejected set, the watchdog, retries,
     * polling and logins all stop at their guards.
     */
    private fun handleLicenseRejected() { licenseBootstrapComplete = false; licenseRejected = true; isAuthenticating = false; stopAutoCheck(); RuntimeLicenseGuard.clearSession(applicationContext); setStatus("Aguardando..."); splashProgress.visibility = View.GONE }
    /**
     * Posts to the UI thread so repository callbacks on any thread can call it, and skips the
     * update once the activity is finishing.
     */
    private fun setStatus(text: String) { runOnUiThread { if (!isFinishing && !isDestroyed) splashStatus.text = text } }
    /**
     * Removing before posting keeps repeated calls from stacking several polling tasks.
     */
    private fun startAutoCheck() { if (!licenseBootstrapComplete || licenseRejected || navigated) return; autoCheckHandler.removeCallbacks(autoCheckRunnable); autoCheckHandler.postDelayed(autoCheckRunnable, 10000) }
    private fun stopAutoCheck() { autoCheckHandler.removeCallbacks(autoCheckRunnable) }
    /**
     * navigated is set and pending timers are cleared before starting MainActivity. The finish()
     * posted 500 ms later is queued after the clear, so it survives it.
     */
    private fun navigateToMain() { if (navigated || isFinishing || isDestroyed) return; val mac = getMacAddress(); val intent = Intent(this, MainActivity::class.java).apply { putExtra("STARTUP_LABEL", mac); flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP }; navigated = true; stopAutoCheck(); uiHandler.removeCallbacksAndMessages(null); startActivity(intent); overridePendingTransition(0, 0); uiHandler.postDelayed({ if (!isFinishing && !isDestroyed) finish() }, 500) }
    /**
     * When clearTask is set, NEW_TASK with CLEAR_TASK makes the target activity the root of a
     * fresh task. This activity finishes at once.
     */
    private fun navigateTo(cls: Class<*>, clearTask: Boolean) { if (navigated || isFinishing || isDestroyed) return; navigated = true; stopAutoCheck(); uiHandler.removeCallbacksAndMessages(null); runOnUiThread { val intent = Intent(this, cls); if (clearTask) intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK; startActivity(intent); finish(); overridePendingTransition(0, 0) } }
    private fun getMacAddress(): String = MainActivity.getMacAddress(this)
    /**
     * Polling runs only while the screen is visible: it resumes here only in MAC mode while idle,
     * and onPause stops it.
     */
    override fun onResume() { super.onResume(); ImmersiveUiHelper.reapply(this); if (licenseBootstrapComplete && !licenseRejected && isMacMode && !isAuthenticating && !navigated) startAutoCheck() }
    override fun onPause() { super.onPause(); stopAutoCheck() }
    override fun onDestroy() { super.onDestroy(); stopAutoCheck(); uiHandler.removeCallbacksAndMessages(null) }
    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); if (hasFocus) ImmersiveUiHelper.reapply(this) }
}

// Shared with LoginActivity, which saves an account the same way.
internal fun Context.saveCredentials(dns: String, user: String, pass: String) { getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE).edit().apply { putString("DNS", dns); putString("USER", user); putString("PASS", pass); putString("LOGIN_MODE", "MAC"); apply() } }

/**
 * Prefers expDate over expiration and treats the value as seconds since the epoch, formatted
 * dd/MM/yyyy. For example, "86400" becomes 86400000 ms, which is 02/01/1970 in UTC. A non-numeric
 * value is kept as is, and null or blank becomes "".
 */
internal fun Context.saveAccountState(accessResult: LoginResponse) {
    var exp = accessResult.userInfo?.expDate ?: accessResult.userInfo?.expiration
    exp = if (!exp.isNullOrBlank()) { try { SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(exp.toLong() * 1000)) } catch (e: Exception) { exp } } else { "" }
    // The same expiry text goes to the database meta and to the EXPIRY_DATE pref. is_trial
    // defaults to "0" when absent.
    AppStateDatabase.get(this).putMeta("expiry_date", exp); AppStateDatabase.get(this).putMeta("is_trial", accessResult.userInfo?.isTrial ?: "0")
    getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE).edit().putString("EXPIRY_DATE", exp).apply()
}
