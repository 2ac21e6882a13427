/*
 * Builds the settings screen: after the license check and immersive setup it inflates the layout,
 * applies branding, shows the current grouping, quality and start-tab values, and wires each
 * button to a toggle, a picker dialog, the password dialog, a cache wipe or another activity.
 * Settings are stored through ChannelGroupingManager, MainStartTabManager and the APP_PREFS shared
 * preferences. Each change is written there first, and then the matching refresh method runs so
 * the status labels show the stored value. The status views are lateinit and are assigned in
 * onCreate before the first refresh, so no refresh method may run earlier.
 */
package com.belbenix.unitvpro

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File

class SettingsActivity : AppCompatActivity() {

    /**
     * Status labels filled only by the refresh methods; they must be assigned before any refresh
     * call.
     */
    private lateinit var tvGroupingStatus: TextView
    private lateinit var tvQualityStatus: TextView
    private lateinit var tvStartTabStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the check fails, onCreate returns before setContentView, so no views, listeners or
        // lateinit fields below are set up.
        if (!RuntimeLicenseGuard.check(this)) return
        ImmersiveUiHelper.apply(this)
        setContentView(R.layout.activity_settings)

        val ivWallpaperBg = findViewById<ImageView>(R.id.iv_wallpaper_bg)
        BrandingHelper.applyWallpaper(this, ivWallpaperBg)
        BrandingHelper.applyLogo(this, findViewById(R.id.iv_settings_logo))
        BrandingHelper.applyAppName(findViewById(R.id.tv_settings_app_name))

        tvGroupingStatus = findViewById(R.id.tv_grouping_status)
        tvQualityStatus  = findViewById(R.id.tv_quality_status)
        tvStartTabStatus = findViewById(R.id.tv_start_tab_status)
        refreshGroupingStatus()
        refreshQualityStatus()
        refreshStartTabStatus()

        findViewById<View>(R.id.btn_back_settings).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_change_password).setOnClickListener { showChangePasswordDialog() }
        findViewById<View>(R.id.btn_clear_cache).setOnClickListener { clearAppCache() }

        findViewById<View>(R.id.btn_check_updates).setOnClickListener {
            Toast.makeText(this, "Seu aplicativo já está na versão mais recente.", Toast.LENGTH_LONG).show()
        }

        findViewById<View>(R.id.btn_schedules).setOnClickListener {
            startActivity(Intent(this, SchedulesActivity::class.java))
        }

        findViewById<View>(R.id.btn_channel_grouping).setOnClickListener {
            toggleGrouping()
        }

        findViewById<View>(R.id.btn_preferred_quality).setOnClickListener {
            showQualityPicker()
        }

        findViewById<View>(R.id.btn_category_order).setOnClickListener {
            startActivity(Intent(this, CategoryOrderActivity::class.java))
        }

        // Botão "Tela inicial do app"
        findViewById<View>(R.id.btn_start_tab).setOnClickListener {
            showStartTabPicker()
        }

        // getPackageInfo throws when the package can't be found, and the fallback shows fixed
        // version text instead.
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            findViewById<TextView>(R.id.tv_version_code).text = pInfo.versionName
        } catch (e: Exception) {
            findViewById<TextView>(R.id.tv_version_code).text = "1.0"
        }

        // Footer text is kept as hex byte pairs and turned into a UTF-8 string at runtime.
        val hex = "4564697461646f20636f6d20f09f929c20706f722054484546554c4c"
        findViewById<TextView>(R.id.tv_footer_signature).text = decodeHex(hex)
    }

    /**
     * Splits the string into two-character chunks, parses each as a base-16 byte and reads the
     * bytes as UTF-8, so "4142" gives bytes 0x41, 0x42 and the text "AB". A non-hex chunk throws
     * NumberFormatException and the result is an empty string; an odd length leaves a
     * one-character last chunk that is parsed as a single digit.
     */
    private fun decodeHex(hex: String): String {
        return try {
            hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray().toString(Charsets.UTF_8)
        } catch (e: Exception) { "" }
    }

    private fun refreshGroupingStatus() {
        val enabled = ChannelGroupingManager.isGroupingEnabled(this)
        tvGroupingStatus.text = if (enabled) "Ativado" else "Desativado"
        // The Long ARGB literals are converted to Int colors: green when enabled, grey when
        // disabled.
        tvGroupingStatus.setTextColor(if (enabled) 0xFF4CAF50.toInt() else 0xFF757575.toInt())
    }

    private fun refreshQualityStatus() {
        tvQualityStatus.text = ChannelGroupingManager.getPreferredQuality(this).label
    }

    // Exibe o rótulo da aba de início configurada
    private fun refreshStartTabStatus() {
        tvStartTabStatus.text = MainStartTabManager.getStartTabLabel(this)
    }

    // Diálogo para escolher a aba inicial
    private fun showStartTabPicker() {
        val labels = MainStartTabManager.options.map { it.label }.toTypedArray()
        val keys   = MainStartTabManager.options.map { it.key }
        val currentKey = MainStartTabManager.getStartTabKey(this)
        // If the stored key isn't among the options, indexOf returns -1 and coerceAtLeast(0)
        // preselects the first option instead of passing an invalid index.
        val currentIdx = keys.indexOf(currentKey).coerceAtLeast(0)

        AlertDialog.Builder(this)
            .setTitle("Tela inicial do app")
            .setSingleChoiceItems(labels, currentIdx) { dialog, which ->
                MainStartTabManager.setStartTabKey(this, keys[which])
                // Refreshing after the write makes the label read the key that was just saved.
                refreshStartTabStatus()
                dialog.dismiss()
                Toast.makeText(this, "Aba inicial: ${labels[which]}", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("CANCELAR", null)
            .show()
    }

    /**
     * Writes the inverse of the stored flag, and the message uses the old value, so current ==
     * false means grouping has just been turned on.
     */
    private fun toggleGrouping() {
        val current = ChannelGroupingManager.isGroupingEnabled(this)
        ChannelGroupingManager.setGroupingEnabled(this, !current)
        refreshGroupingStatus()
        val msg = if (!current) "Agrupamento de canais ativado" else "Agrupamento de canais desativado"
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    private fun showQualityPicker() {
        // options and qualities are parallel arrays, and the index chosen in the dialog is used in
        // both, so they must keep the same length and order.
        val options = arrayOf("SD (recomendado para TV Box fraca)", "HD", "FHD (Full HD)")
        val qualities = arrayOf(
            ChannelGroupingManager.Quality.SD,
            ChannelGroupingManager.Quality.HD,
            ChannelGroupingManager.Quality.FHD
        )
        val current = ChannelGroupingManager.getPreferredQuality(this)
        // A stored quality not in the array gives -1, which becomes 0 and preselects SD.
        val currentIdx = qualities.indexOfFirst { it == current }.coerceAtLeast(0)

        AlertDialog.Builder(this)
            .setTitle("Qualidade preferida de abertura")
            .setSingleChoiceItems(options, currentIdx) { dialog, which ->
                ChannelGroupingManager.setPreferredQuality(this, qualities[which])
                refreshQualityStatus()
                dialog.dismiss()
                Toast.makeText(this, "Qualidade padrão: ${qualities[which].label}", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("CANCELAR", null)
            .show()
    }

    private fun showChangePasswordDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Alterar Senha Parental")
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(50, 20, 50, 0)

        val inputOld = EditText(this)
        inputOld.hint = "Senha Atual"
        inputOld.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        layout.addView(inputOld)

        val inputNew = EditText(this)
        inputNew.hint = "Nova Senha"
        inputNew.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        layout.addView(inputNew)

        builder.setView(layout)
        builder.setPositiveButton("SALVAR") { _, _ ->
            val oldPass = inputOld.text.toString()
            val newPass = inputNew.text.toString()
            val prefs = getSharedPreferences("APP_PREFS", MODE_PRIVATE)
            // When no password has been stored yet, the typed current password is compared with a
            // built-in default.
            val savedPass = prefs.getString("ADULT_PASS", "0000")
            // The new password is saved only when the current one matches and the new one has at
            // least four characters. The numeric input type limits entry to digits, but the length
            // is checked only here.
            if (oldPass == savedPass) {
                if (newPass.length >= 4) {
                    prefs.edit().putString("ADULT_PASS", newPass).apply()
                    Toast.makeText(this, "Senha alterada com sucesso!", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "A nova senha deve ter pelo menos 4 dígitos.", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "Senha atual incorreta.", Toast.LENGTH_SHORT).show()
            }
        }
        builder.setNegativeButton("CANCELAR", null)
        builder.show()
    }

    /**
     * Clears the in-memory EPG and showcase caches, then deletes the cache directory tree. The
     * success toast appears only when cacheDir is a directory, and the result of deleteDir is not
     * checked. An exception from any step shows the error toast.
     */
    private fun clearAppCache() {
        try {
            EpgManager.clearCache()
            AnimeShowcaseCache.invalidate()
            cacheDir?.let {
                if (it.isDirectory) {
                    deleteDir(it)
                    Toast.makeText(this, "Cache limpo com sucesso!", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Erro ao limpar cache.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Deletes depth-first, removing children before their parent because File.delete fails on a
     * non-empty directory. Only the result of the top-level delete is returned and child failures
     * are ignored. A non-directory is deleted directly, and null gives false.
     */
    private fun deleteDir(dir: File?): Boolean {
        if (dir != null && dir.isDirectory) {
            val children = dir.list()
            if (children != null) for (child in children) deleteDir(File(dir, child))
            return dir.delete()
        } else return dir?.delete() ?: false
    }

    /**
     * Re-applies immersive mode each time the window regains focus, for example after a dialog
     * closes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) ImmersiveUiHelper.reapply(this)
    }
}
