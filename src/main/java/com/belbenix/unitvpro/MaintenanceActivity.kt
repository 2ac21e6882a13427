/*
 * Shows a maintenance screen filled from DataHolder, then asks the repository for the panel config
 * once a minute. When maintenance is no longer active, it opens SplashActivity in a cleared task
 * and finishes. Back presses are ignored, and onDestroy drops pending handler callbacks so polling
 * ends with the screen.
 */
package com.belbenix.unitvpro

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions

class MaintenanceActivity : AppCompatActivity() {
    private val repository = UnitVApp.instance.repository
    private val handler = Handler(Looper.getMainLooper())
    override fun onBackPressed() {}
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveUiHelper.apply(this)
        setContentView(R.layout.activity_maintenance)
        applyMaintenanceData()
        // Reschedules itself right after starting the request, not after the reply arrives.
        val check = object : Runnable {
            override fun run() {
                repository.getPanelConfig { config ->
                    val still = config?.maintenance?.isActive ?: true
                    if (!still) {
                        runOnUiThread {
                            // NEW_TASK with CLEAR_TASK removes this screen and any other activity
                            // in the task, so splash starts fresh.
                            startActivity(Intent(this@MaintenanceActivity, SplashActivity::class.java)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                            finish()
                        }
                    }
                }
                handler.postDelayed(this, 60000L) // checa a cada 1 minuto
            }
        }
        // The first check runs a minute after creation, not immediately.
        handler.postDelayed(check, 60000L)
    }
    // Polling ends with the screen, so a finished instance neither leaks nor opens splash again.
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }
    private fun applyMaintenanceData() {
        val info = DataHolder.maintenance
        val tvMsg = findViewById<TextView>(R.id.tv_maintenance_message)
        val ivBg = findViewById<ImageView>(R.id.iv_maintenance_bg)
        val btnDownload = findViewById<Button>(R.id.btn_maintenance_download)
        // Null or blank texts fall back to built-in Portuguese defaults.
        findViewById<TextView>(R.id.tv_maintenance_appname).text =
            DataHolder.appName?.takeIf { it.isNotBlank() } ?: "Em Manutenção"
        tvMsg.text = info?.message?.takeIf { it.isNotBlank() } ?: "Sistema em manutenção.\nVoltamos em breve!"
        val img = info?.image?.takeIf { it.isNotBlank() }
        // With no image URL the view is cleared. Otherwise Glide loads it with disk caching and a
        // center crop.
        if (!img.isNullOrEmpty()) Glide.with(this).load(img)
            .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).transform(CenterCrop())).into(ivBg)
        else ivBg.setImageDrawable(null)
        val dl = info?.download_url?.takeIf { it.isNotBlank() }
        // The download button shows only when a non-blank URL exists.
        if (!dl.isNullOrEmpty()) {
            btnDownload.visibility = View.VISIBLE
            // With no app on the device to open the link, the click does nothing.
            btnDownload.setOnClickListener {
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(dl))) } catch (_: ActivityNotFoundException) {}
            }
        } else btnDownload.visibility = View.GONE
    }
}
