/*
 * Shows live channels full screen on the app-wide player from SharedPlayerManager, with an EPG
 * card that appears on key presses. setupScreen resolves the credentials, finds the starting
 * channel by id and builds the zapping list from that channel's category. showChannel switches the
 * stream only when a different one is playing. It fills the card from LiveEpgStore's cache or
 * requests the data, and refreshes the favourite label. Up and down keys zap with wrap-around.
 * Other keys, except Back, show the card, which hides after five seconds. A guide entry picked in
 * EpgGuideDialog toggles a LiveScheduleItem for that programme.
 */
package com.belbenix.unitvpro

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide

/**
 * Full-screen live TV. It takes over the shared player and never releases it: MainActivity
 * attaches it to its preview again when it resumes.
 */
class TvPlayerActivity : AppCompatActivity() {

    private val repository = UnitVApp.instance.repository
    private val handler = Handler(Looper.getMainLooper())
    private var dns = ""
    private var user = ""
    private var pass = ""
    private var channels: List<LiveStream> = emptyList()
    /**
     * Set by showChannel. The favourite and guide handlers read it, so showChannel must run before
     * any click.
     */
    private lateinit var channel: LiveStream
    private lateinit var cardEpg: View
    private lateinit var tvEpgCurrent: TextView
    private lateinit var tvEpgNext: TextView
    private lateinit var tvEpgTime: TextView
    private lateinit var epgProgress: ProgressBar
    private lateinit var btnFavorite: TextView
    /**
     * Posted with a five-second delay by showCard; onDestroy removes it.
     */
    private val hideCard = Runnable { cardEpg.visibility = View.GONE }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!RuntimeLicenseGuard.check(this)) return
        setupScreen()
    }

    /** Everything after the license check; onCreate returns before it when the check fails. */
    private fun setupScreen() {
        ImmersiveUiHelper.apply(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_tv_player)
        val prefs = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE)
        // Playback prefers the DNS manager's current server, as MainActivity.playChannel does.
        dns = UnitVApp.instance.dnsManager.currentDns ?: prefs.getString("DNS", "") ?: ""
        user = prefs.getString("USER", "") ?: ""
        pass = prefs.getString("PASS", "") ?: ""

        cardEpg = findViewById(R.id.card_epg_fullscreen)
        tvEpgCurrent = findViewById(R.id.tv_epg_current)
        tvEpgNext = findViewById(R.id.tv_epg_next)
        tvEpgTime = findViewById(R.id.tv_epg_time)
        epgProgress = findViewById(R.id.epg_progress_bar)
        btnFavorite = findViewById(R.id.btn_full_favorites)
        SharedPlayerManager.attachToView(this, findViewById<PlayerView>(R.id.player_view))

        // Without the extra, streamId is -1.
        val streamId = intent.getIntExtra("STREAM_ID", -1)
        // CHANNEL_NAME may be a grouped base name, so the real stream is looked up by id.
        val start = DataHolder.liveStreams.firstOrNull { it.streamId == streamId }
            ?: LiveStream(intent.getStringExtra("CHANNEL_NAME") ?: "", streamId, null)
        // Channel up/down moves within the channel's own category.
        channels = DataHolder.liveStreams.filter { it.categoryId == start.categoryId }

        btnFavorite.setOnClickListener { FavoriteManager.toggleFavorite(this, channel.streamId); updateFavorite() }
        findViewById<View>(R.id.btn_open_guide).setOnClickListener { EpgGuideDialog.show(this, channel, dns, user, pass) { scheduleListing(it) } }
        findViewById<View>(R.id.btn_full_schedules).setOnClickListener { startActivity(Intent(this, ScheduleActivity::class.java)) }
        showChannel(start)
    }

    private fun showChannel(ch: LiveStream) {
        channel = ch
        // Skips restarting when the shared player already plays this stream, for example the one
        // from MainActivity's preview.
        if (!SharedPlayerManager.isPlayingChannel(ch.streamId)) SharedPlayerManager.playChannel(this, ch, dns, user, pass)
        SharedPlayerManager.resume()
        findViewById<TextView>(R.id.tv_epg_channel_name).text = ch.name
        Glide.with(this).load(ch.streamIcon).into(findViewById<ImageView>(R.id.iv_epg_channel_logo))
        updateFavorite()
        val cached = LiveEpgStore.peek(ch.streamId)
        showEpg(cached)
        if (cached == null) {
            LiveEpgStore.request(repository, dns, user, pass, ch.streamId) { id, nowNext ->
                runOnUiThread { if (id == channel.streamId && !isDestroyed) showEpg(nowNext) }
            }
        }
        showCard()
    }

    private fun showEpg(nowNext: LiveEpgStore.NowNext?) {
        tvEpgCurrent.text = nowNext?.currentTitle ?: "Sem programação"
        tvEpgNext.text = nowNext?.let { "A seguir: ${it.nextTitle}" } ?: ""
        tvEpgTime.text = nowNext?.currentTimeText ?: ""
        epgProgress.progress = nowNext?.progressPercent ?: 0
    }

    private fun updateFavorite() {
        btnFavorite.text = if (FavoriteManager.isFavorite(this, channel.streamId)) "★ Favorito" else "☆ Favoritar"
    }

    /** A guide entry picked in EpgGuideDialog is scheduled, or unscheduled when it already was. */
    private fun scheduleListing(listing: EpgListing) {
        // Titles arrive Base64-encoded, as in ScheduleEpgListingAction; the raw title is kept if
        // decoding fails.
        val title = try { String(Base64.decode(listing.title ?: "", Base64.DEFAULT)).trim() } catch (_: Exception) { listing.title ?: "" }
        // Timestamps in seconds become milliseconds; a missing one becomes 0.
        val startMs = (listing.startTimestamp ?: 0L) * 1000
        // The key is "<streamId>_<startMs>": stream 42 starting at 1000 s gives "42_1000000".
        val item = LiveScheduleItem("${channel.streamId}_$startMs", channel.name, channel.streamId, title, startMs, (listing.stopTimestamp ?: 0L) * 1000)
        val added = LiveScheduleManager.toggle(this, item)
        Toast.makeText(this, if (added) "Agendado: $title" else "Agendamento removido: $title", Toast.LENGTH_SHORT).show()
    }

    private fun zap(step: Int) {
        if (channels.isEmpty()) return
        val index = channels.indexOfFirst { it.streamId == channel.streamId }
        // floorMod wraps around. With 10 channels, index 9 plus 1 gives 0, and index 0 minus 1
        // gives 9. An index of -1 gives 0 going down and 8 going up.
        showChannel(channels[Math.floorMod(index + step, channels.size)])
    }

    private fun showCard() {
        cardEpg.visibility = View.VISIBLE
        if (currentFocus == null) findViewById<View>(R.id.btn_open_guide).requestFocus()
        handler.removeCallbacks(hideCard)
        handler.postDelayed(hideCard, 5000)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // Up moves to the previous channel in the list and down to the next; both consume the
            // key.
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> { zap(-1); return true }
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> { zap(1); return true }
            // Back falls through to the default handling and closes the screen.
            KeyEvent.KEYCODE_BACK -> {}
            else -> showCard()
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only the hide timer is cancelled; the shared player is neither stopped nor released.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) ImmersiveUiHelper.reapply(this)
    }
}
