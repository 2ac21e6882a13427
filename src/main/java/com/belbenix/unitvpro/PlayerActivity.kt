/*
 * Plays one movie or series episode in its own ExoPlayer, which loads media through the app's
 * shared OkHttp client. setupScreen reads the URL, episode list and titles from the intent and
 * connects custom controls to the player. It then calls play and starts a one-second ticker that
 * copies position and duration onto the seek bar and time labels. Progress is saved under a
 * per-movie or per-episode key on pause and before moving to the next episode. That episode's
 * saved position is offered as a resume point once it reaches MIN_RESUME_MS. A key press shows the
 * controls, and hideControls hides them again five seconds later if playback is running.
 */
package com.belbenix.unitvpro

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Locale

/**
 * VOD and series player with its own ExoPlayer; the shared live player is left untouched.
 */
class PlayerActivity : AppCompatActivity() {

    /**
     * Created in setupScreen. onPause, onDestroy and dispatchKeyEvent check isInitialized because
     * onCreate can return before it exists.
     */
    private lateinit var player: ExoPlayer
    private lateinit var controls: View
    private lateinit var loading: View
    private lateinit var seek: SeekBar
    private lateinit var tvCurrentTime: TextView
    private lateinit var tvTotalTime: TextView
    private lateinit var tvSubtitle: TextView
    private lateinit var btnPlayPause: ImageView
    private lateinit var btnNextEpisode: View
    /**
     * The main-thread handler that carries hideControls and progressTicker; onDestroy clears both.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Replaced in playNextEpisode for each following episode.
     */
    private var videoUrl = ""
    /**
     * The current episode; nextEpisode looks it up and progressKey builds the series key from it.
     */
    private var episodeId = ""
    /**
     * An ordered list from the intent. It is empty for movies, so nextEpisode returns null and the
     * next button stays hidden.
     */
    private var episodes: List<SeriesEpisodeRef> = emptyList()

    // Controls hide 5 s after the last key press, but stay while paused.
    private val hideControls = Runnable { if (player.isPlaying) controls.visibility = View.GONE }
    /**
     * Reposts itself every second until onDestroy clears the handler. ExoPlayer reports an unknown
     * duration as a negative value, which is clamped to 0. The bar works in whole seconds, so
     * 5,430,000 ms gives max 5430.
     */
    private val progressTicker = object : Runnable {
        override fun run() {
            val duration = player.duration.coerceAtLeast(0)
            seek.max = (duration / 1000).toInt()
            seek.progress = (player.currentPosition / 1000).toInt()
            tvCurrentTime.text = formatTime(player.currentPosition)
            tvTotalTime.text = formatTime(duration)
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!RuntimeLicenseGuard.check(this)) return
        setupScreen()
    }

    /** Everything after the license check; onCreate returns before it when the check fails. */
    private fun setupScreen() {
        ImmersiveUiHelper.apply(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_player)
        controls = findViewById(R.id.player_controls)
        loading = findViewById(R.id.loading)
        seek = findViewById(R.id.seek_player)
        tvCurrentTime = findViewById(R.id.tv_current_time)
        tvTotalTime = findViewById(R.id.tv_total_time)
        tvSubtitle = findViewById(R.id.tv_player_subtitle)
        btnPlayPause = findViewById(R.id.btn_play_pause)
        btnNextEpisode = findViewById(R.id.btn_next_episode)

        videoUrl = intent.getStringExtra("VIDEO_URL") ?: ""
        episodeId = intent.getStringExtra("EPISODE_ID") ?: ""
        // Gson reads the JSON array into refs; a missing extra gives an empty list.
        episodes = intent.getStringExtra("SERIES_EPISODES_JSON")?.let {
            Gson().fromJson<List<SeriesEpisodeRef>>(it, object : TypeToken<List<SeriesEpisodeRef>>() {}.type)
        } ?: emptyList()
        findViewById<TextView>(R.id.tv_player_title).text = intent.getStringExtra("TITLE")
        tvSubtitle.text = intent.getStringExtra("EPISODE_NAME")

        // Media requests reuse the app-wide OkHttp client from NetworkManager.
        val dataSourceFactory = OkHttpDataSource.Factory(UnitVApp.instance.networkManager.streamingOkHttpClient)
        player = ExoPlayer.Builder(this).setMediaSourceFactory(DefaultMediaSourceFactory(this).setDataSourceFactory(dataSourceFactory)).build()
        val playerView = findViewById<PlayerView>(R.id.player_view)
        // The built-in controller is off; the layout's own buttons and seek bar drive the player.
        playerView.useController = false
        playerView.player = player
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                btnPlayPause.setImageResource(if (isPlaying) R.drawable.ic_player_pause else R.drawable.ic_player_play)
            }
            override fun onPlaybackStateChanged(state: Int) {
                loading.visibility = if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
                // At the end of playback, the next episode starts if there is one; otherwise the
                // screen closes.
                if (state == Player.STATE_ENDED) { if (nextEpisode() != null) playNextEpisode() else finish() }
            }
        })

        // Toggles playWhenReady; onIsPlayingChanged then swaps the icon.
        btnPlayPause.setOnClickListener { player.playWhenReady = !player.playWhenReady }
        // A rewind is clamped at 0; at 10 s, for example, it seeks to 0 rather than -5 s.
        findViewById<View>(R.id.btn_back_15).setOnClickListener { player.seekTo((player.currentPosition - 15000).coerceAtLeast(0)) }
        findViewById<View>(R.id.btn_forward_15).setOnClickListener { player.seekTo(player.currentPosition + 15000) }
        findViewById<View>(R.id.btn_subtitle).setOnClickListener { showTrackDialog() }
        btnNextEpisode.setOnClickListener { playNextEpisode() }
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Only user drags seek, so the ticker's own updates do not loop back. Seconds become
            // milliseconds: 90 becomes 90000.
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) { if (fromUser) player.seekTo(progress * 1000L) }
            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        })

        play(intent.getLongExtra("START_POSITION", 0L))
        handler.post(progressTicker)
        showControls()
    }

    private fun play(startMs: Long) {
        player.setMediaItem(MediaItem.fromUri(videoUrl))
        player.prepare()
        // Rechecked on each play, since moving to the last episode leaves no next one.
        btnNextEpisode.visibility = if (nextEpisode() != null) View.VISIBLE else View.GONE
        // Positions below MIN_RESUME_MS start from the beginning without asking.
        if (startMs >= PlaybackProgressStore.MIN_RESUME_MS) {
            showResumePlaybackDialog(startMs, onContinue = { player.seekTo(startMs); player.play() }, onFromStart = { player.play() })
        } else {
            player.play()
        }
    }

    /** The keys the details screens read: vod_<id> for a movie, series_<sid>_<eid> for an episode. */
    private fun progressKey(): String =
        if (intent.getStringExtra("CONTENT_TYPE") == "series") PlaybackProgressStore.seriesEpisodeKey(intent.getIntExtra("SERIES_ID", 0), episodeId)
        else PlaybackProgressStore.vodKey(intent.getIntExtra("VOD_STREAM_ID", 0))

    /**
     * Stores the position together with the duration under the key for the current episodeId.
     */
    private fun saveProgress() = PlaybackProgressStore.saveMs(this, progressKey(), player.currentPosition, player.duration)

    /**
     * Finds the current episode in the list and takes the one after it. With episodes a, b, c,
     * current b gives c; c or an unknown id gives null.
     */
    private fun nextEpisode(): SeriesEpisodeRef? =
        episodes.indexOfFirst { it.id == episodeId }.takeIf { it >= 0 }?.let { episodes.getOrNull(it + 1) }

    private fun playNextEpisode() {
        val next = nextEpisode() ?: return
        // Must run before episodeId changes, because progressKey reads episodeId and would
        // otherwise save under the next episode's key.
        saveProgress()
        episodeId = next.id
        // Episode URLs differ only in their last segment: <dns>/series/<user>/<pass>/<id>.<ext>.
        videoUrl = videoUrl.substringBeforeLast('/') + "/${next.id}.${next.extension}"
        tvSubtitle.text = next.title
        // The next episode starts from its own saved position, with the resume prompt when it
        // qualifies.
        play(PlaybackProgressStore.getMs(this, progressKey()))
    }

    private fun showTrackDialog() {
        // The first option turns subtitles off. Each audio or text track of the current tracks is
        // then added as a label, its track type and its selection.
        val options = mutableListOf(Triple("Legendas: desativadas", C.TRACK_TYPE_TEXT, TrackSelectionConfig.disable()))
        player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT || it.type == C.TRACK_TYPE_AUDIO }.forEach { group ->
            for (i in 0 until group.length) {
                val format = group.getTrackFormat(i)
                // Labels fall back from the format's label, to its language, to "Faixa n" counted
                // from 1.
                val label = (if (group.type == C.TRACK_TYPE_TEXT) "Legenda: " else "Áudio: ") + (format.label ?: format.language ?: "Faixa ${i + 1}")
                options.add(Triple(label, group.type, TrackSelectionConfig.enable(group.mediaTrackGroup, i)))
            }
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Legendas e áudio")
            .setItems(options.map { it.first }.toTypedArray()) { _, which -> applyTrack(options[which].second, options[which].third) }
            .show()
        // Keeps the dialog in immersive mode.
        ImmersiveUiHelper.applyDialog(dialog)
    }

    private fun applyTrack(trackType: Int, config: TrackSelectionConfig) {
        // The track type is disabled or enabled according to config.disable.
        val builder = player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(trackType, config.disable)
        // When config carries a track group, an override pins the chosen track within it.
        config.trackGroup?.let { builder.setOverrideForType(TrackSelectionOverride(it, config.trackIndex)) }
        player.trackSelectionParameters = builder.build()
    }

    private fun showControls() {
        controls.visibility = View.VISIBLE
        // Focuses play/pause if nothing has focus, so the D-pad has a starting point.
        if (currentFocus == null) btnPlayPause.requestFocus()
        // The old hide timer is cancelled, so each key press restarts the full five seconds.
        handler.removeCallbacks(hideControls)
        handler.postDelayed(hideControls, 5000)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Back is excluded so it still reaches the activity and closes the player.
        if (::player.isInitialized && event.action == KeyEvent.ACTION_DOWN && event.keyCode != KeyEvent.KEYCODE_BACK) {
            // While the controls are hidden, a key press only brings them back.
            val wasHidden = controls.visibility != View.VISIBLE
            showControls()
            // While the controls are hidden, the key is consumed so it cannot also press a
            // control.
            if (wasHidden) return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Formats as hours, minutes and seconds: 3,725,000 ms is 3725 s, shown as 01:02:05.
     */
    private fun formatTime(ms: Long): String {
        val s = ms / 1000
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
    }

    override fun onPause() {
        super.onPause()
        // Saves progress before pausing, so leaving the screen records the current point.
        if (::player.isInitialized) { saveProgress(); player.pause() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Callbacks are removed before release, so the ticker never reads a released player.
        handler.removeCallbacksAndMessages(null)
        if (::player.isInitialized) player.release()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) ImmersiveUiHelper.reapply(this)
    }
}
