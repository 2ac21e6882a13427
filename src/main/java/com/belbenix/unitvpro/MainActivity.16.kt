package com.belbenix.unitvpro

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import java.net.NetworkInterface
import java.util.Collections

class MainActivity : AppCompatActivity() {

    // ── Modal VPN DNS (3 perfis) ───────────────────────────────────────────
    @SuppressLint("SetTextI18n")
    private fun showVpnModal() {
        val view = LayoutInflater.from(this).inflate(R.layout.layout_vpn_modal, null)

        // 90% da largura da tela (tablet-friendly), max 480dp
        val metrics = resources.displayMetrics
        val screenW = metrics.widthPixels
        // On screens at least 600dp wide the modal is fixed at 480dp; otherwise it takes 90% of
        // the width. For example, 1080px at density 3 (360dp) gives 972px.
        val modalW  = if (screenW >= (600 * metrics.density).toInt()) {
            (480 * metrics.density).toInt()   // tablet: max 480dp
        } else {
            (screenW * 0.90f).toInt()          // TV/celular: 90%
        }

        val dialog = AlertDialog.Builder(
            this,
            android.R.style.Theme_Translucent_NoTitleBar_Fullscreen
        ).setView(view).create()
        dialog.window?.apply {
            setLayout(
                modalW,                              // fixo, nunca maior que 90% da tela
                android.view.WindowManager.LayoutParams.WRAP_CONTENT
            )
            setGravity(Gravity.CENTER)
        }

        val tvFeedback    = view.findViewById<TextView>(R.id.tv_vpn_feedback)
        val switchAutoRecon = view.findViewById<SwitchCompat>(R.id.switch_auto_reconnect)
        val btnClose      = view.findViewById<Button>(R.id.btn_vpn_close)

        val btnDefault    = view.findViewById<TextView>(R.id.btn_profile_default)
        val btnCloudflare = view.findViewById<TextView>(R.id.btn_profile_cloudflare)
        val btnOpendns    = view.findViewById<TextView>(R.id.btn_profile_opendns)

        // Order must match the idx values passed to connectProfile and the order of
        // DnsVpnProfile.ALL used for the saved highlight.
        val allProfileBtns = listOf(btnDefault, btnCloudflare, btnOpendns)

        // Perfil selecionado (persistido)
        var selectedProfile = DnsVpnPreferences.loadProfile(this)

        fun highlightProfile(idx: Int) {
            allProfileBtns.forEachIndexed { i, btn ->
                btn.setBackgroundResource(
                    if (i == idx) R.drawable.bg_vpn_profile_btn_selected
                    else          R.drawable.bg_vpn_profile_btn
                )
                btn.setTextColor(
                    if (i == idx) 0xFFFFFFFF.toInt()
                    else          Color.parseColor("#BDBDBD")
                )
            }
        }

        // Saves the profile before starting the VPN, so the stored choice already matches when the
        // connection begins; idx must match the position in allProfileBtns.
        fun connectProfile(profile: DnsVpnProfile, idx: Int) {
            selectedProfile = profile
            DnsVpnPreferences.saveProfile(this, selectedProfile)
            highlightProfile(idx)
            tvFeedback.visibility = View.VISIBLE
            tvFeedback.setTextColor(Color.parseColor("#FFC107"))
            tvFeedback.text = "Conectando ${profile.name}..."
            DnsVpnController.startVpn(this, selectedProfile)
        }

        // Sincroniza UI com estado atual
        switchAutoRecon.isChecked = DnsVpnPreferences.isAutoReconnect(this)

        // Marca perfil salvo na UI
        val savedIdx = DnsVpnProfile.ALL.indexOfFirst { it.name == selectedProfile.name }
        // indexOfFirst returns -1 when the saved name is not in ALL; clamping to 0 then highlights
        // the first button.
        highlightProfile(savedIdx.coerceAtLeast(0))

        // Atualiza o feedback conforme o estado da VPN
        val modalObserver: (DnsVpnStatus) -> Unit = { status ->
            when (status) {
                DnsVpnStatus.CONNECTED -> {
                    tvFeedback.visibility = View.VISIBLE
                    tvFeedback.setTextColor(Color.parseColor("#4CAF50"))
                    // Reads selectedProfile when the status arrives, so it names the last profile
                    // tapped, not the one loaded when the modal opened.
                    tvFeedback.text = "✓ VPN DNS ativa (${selectedProfile.name})"
                }
                DnsVpnStatus.DISCONNECTED -> {
                    tvFeedback.visibility = View.GONE
                }
                else -> { /* CONNECTING só mostra após tap */ }
            }
        }

        DnsVpnController.addObserver(modalObserver)
        // Called once at once so the feedback shows the current state before any status change
        // arrives.
        modalObserver(DnsVpnController.getStatus())

        // ── Botões de perfil ───────────────────────────────────────────────
        btnDefault.setOnClickListener    { connectProfile(DnsVpnProfile.DEFAULT,    0) }
        btnCloudflare.setOnClickListener { connectProfile(DnsVpnProfile.CLOUDFLARE, 1) }
        btnOpendns.setOnClickListener    { connectProfile(DnsVpnProfile.OPENDNS,    2) }

        // ── Toggle auto-reconectar ─────────────────────────────────────────
        switchAutoRecon.setOnCheckedChangeListener { _, checked ->
            DnsVpnPreferences.setAutoReconnect(this, checked)
        }

        // ── Fechar ────────────────────────────────────────────────────────
        btnClose.setOnClickListener { dialog.dismiss() }

        // The observer is removed only on dismiss; without this the closed dialog's views would
        // keep receiving status updates.
        dialog.setOnDismissListener { DnsVpnController.removeObserver(modalObserver) }
        dialog.show()
        // Runs after show() so the dialog window already exists when immersive mode is applied to
        // it.
        ImmersiveUiHelper.applyDialog(dialog)
        btnDefault.requestFocus()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive mode is applied again only when focus returns, since dialogs and system bars
        // can clear it.
        if (hasFocus) {
            // Reaplica o modo imersivo ao recuperar o foco
            ImmersiveUiHelper.reapply(this)
        }
    }

    companion object {
        fun getMacAddress(context: Context): String {
            // Tenta obter o MAC real de wlan0 ou eth0
            try {
                val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
                for (intf in interfaces) {
                    if (intf.name.equals("wlan0", ignoreCase = true) || intf.name.equals("eth0", ignoreCase = true)) {
                        val mac = intf.hardwareAddress ?: continue
                        val res = StringBuilder()
                        for (b in mac) {
                            // %02X on a signed Kotlin Byte still prints two hex digits, so a byte
                            // of -1 gives "FF", not a sign-extended value.
                            res.append(String.format("%02X:", b))
                        }
                        // Drops the trailing ':' left by the loop; the guard skips this when the
                        // interface returned an empty address array.
                        if (res.isNotEmpty()) res.deleteCharAt(res.length - 1)
                        val result = res.toString().uppercase()
                        // 02:00:00:00:00:00 is the placeholder Android reports when the real
                        // hardware address is hidden, so it is treated as no MAC and the search
                        // continues with the next interface.
                        if (result != "02:00:00:00:00:00" && result.isNotEmpty()) return result
                    }
                }
            } catch (e: Exception) {}
            
            // Sem MAC real: gera um MAC a partir do ANDROID_ID
            try {
                val androidId = android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
                if (!androidId.isNullOrEmpty()) {
                    // Non-hex characters are dropped, short IDs are right-padded with '0' to 12
                    // digits, and only the last 12 are kept; a 16-hex ANDROID_ID such as
                    // "0123456789abcdef" becomes "45:67:89:AB:CD:EF".
                    val cleaned = androidId.replace(Regex("[^A-Fa-f0-9]"), "").padEnd(12, '0').takeLast(12)
                    return cleaned.uppercase().chunked(2).joinToString(":")
                }
            } catch (e: Exception) {}
            
            // Same fallback as the filtered placeholder above, returned when neither an interface
            // nor ANDROID_ID yields an address.
            return "02:00:00:00:00:00"
        }
    }

    // ── Dados do slot da vitrine ──────────────────────────────────────────
    private data class ShowcaseSlot(
        val cardId: Int,
        val imageId: Int,
        val titleId: Int,
        val cards: List<ShowcaseDatabase.ShowcaseCard>,
        val contentType: String,
        val offset: Int
    )
}
