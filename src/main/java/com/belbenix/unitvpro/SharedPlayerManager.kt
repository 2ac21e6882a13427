/*
 * Keeps a single ExoPlayer for the process and moves it between PlayerViews, so playback survives
 * screen changes. getOrCreate builds the player lazily, attachToView binds it to a view and
 * unbinds the previous one, and playChannel builds the stream URL and loads it unless that channel
 * is already playing or buffering. currentChannelId and currentUrl record what was last loaded and
 * are reset by stop and release. release also drops the view binding and the state callback, and
 * the next call then builds a fresh player.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

object SharedPlayerManager {

    private const val TAG = "SharedPlayerManager"

    /**
     * Null until the first getOrCreate and again after release.
     */
    private var player: ExoPlayer? = null
    private var activeView: PlayerView? = null

    /**
     * -1 means nothing is loaded.
     */
    var currentChannelId: Int = -1
        private set

    private var currentUrl: String = ""

    /** Chamado quando o estado de reprodução muda */
    var onPlaybackStateChanged: ((Int) -> Unit)? = null

    private fun buildPlayer(context: Context): ExoPlayer {
        val app = context.applicationContext
        val factory = OkHttpDataSource.Factory(UnitVApp.instance.networkManager.streamingOkHttpClient)
        val mediaFactory = DefaultMediaSourceFactory(app).setDataSourceFactory(factory)
        // Built on the application context so the long-lived singleton holds no Activity.
        val p = ExoPlayer.Builder(app).setMediaSourceFactory(mediaFactory).build()
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                onPlaybackStateChanged?.invoke(state)
            }
            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "Erro: ${error.message}")
                // Tenta retomar após 3 s
                Handler(Looper.getMainLooper()).postDelayed({
                    player?.let { if (!it.isPlaying) { it.prepare(); it.play() } }
                }, 3000)
            }
        })
        return p
    }

    private fun getOrCreate(context: Context): ExoPlayer {
        return player ?: buildPlayer(context).also { player = it }
    }

    fun attachToView(context: Context, newView: PlayerView) {
        val p = getOrCreate(context)
        normalizePlayerView(newView)
        // For the same view, only rebind if its player was replaced elsewhere; there is no other
        // view to unbind.
        if (activeView === newView) {
            if (newView.player !== p) newView.player = p
            newView.requestLayout()
            return
        }
        newView.player = p
        newView.requestLayout()
        // The old view is unbound only after the new one is bound, so at most one view holds the
        // player.
        activeView?.let { old ->
            if (old !== newView) old.player = null
        }
        activeView = newView
        Log.d(TAG, "Player transferido para nova view")
    }

    private fun normalizePlayerView(view: PlayerView) {
        view.useController = false
        view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
        // Edits the view's existing layout params in place, so the view must already have them.
        view.layoutParams = view.layoutParams.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    /**
     * Only the active view is unbound; a stale view that already lost the player is ignored.
     */
    fun detachView(view: PlayerView) {
        if (activeView === view) {
            view.player = null
            activeView = null
        }
    }

    /**
     * Inicia reprodução de [channel], montando a url a partir de dns, user e pass.
     * Se já estiver tocando o mesmo canal (mesma url), não reinicia.
     */
    fun playChannel(context: Context, channel: LiveStream, dns: String, user: String, pass: String): Boolean {
        val p = getOrCreate(context)

        // With dns D, user u, pass p and streamId 42, this gives D/live/u/p/42.m3u8.
        val url = "$dns/live/$user/$pass/${channel.streamId}.m3u8"

        // Retorna false se já está tocando exatamente este canal
        if (channel.streamId == currentChannelId && currentUrl == url &&
            (p.isPlaying || p.playbackState == Player.STATE_BUFFERING)) {
            Log.d(TAG, "Já tocando: ${channel.name}")
            return false
        }

        currentChannelId = channel.streamId
        currentUrl = url

        p.setMediaItem(MediaItem.fromUri(url))
        p.prepare()
        p.playWhenReady = true
        Log.d(TAG, "Play: ${channel.name}")
        return true
    }

    /** Verifica se um canal específico já está sendo reproduzido (ou bufferizando) */
    fun isPlayingChannel(streamId: Int): Boolean {
        // Unlike the check in playChannel, READY also counts here, so a paused channel still
        // reports true.
        if (currentChannelId != streamId) return false
        return player?.let { p ->
            p.isPlaying || p.playbackState == Player.STATE_BUFFERING ||
            p.playbackState == Player.STATE_READY
        } ?: false
    }

    fun isBufferingOrIdle(): Boolean {
        // With no player this returns false, the same as for a ready player.
        val p = player ?: return false
        return p.playbackState == Player.STATE_BUFFERING || p.playbackState == Player.STATE_IDLE
    }

    /**
     * Only playWhenReady changes; the loaded item and the channel record stay.
     */
    fun pause() { player?.playWhenReady = false }
    fun resume() { player?.playWhenReady = true }

    fun stop() {
        // The player, view binding and callback are kept, and only the record of the loaded
        // channel is cleared.
        player?.stop()
        currentChannelId = -1
        currentUrl = ""
    }

    fun release() {
        // The view is unbound before release so that it doesn't keep a released player.
        activeView?.player = null
        activeView = null
        player?.release()
        player = null
        currentChannelId = -1
        currentUrl = ""
        onPlaybackStateChanged = null
        Log.d(TAG, "Player liberado")
    }
}
