/*
 * Keeps a resume position for each title in a private SharedPreferences file, under a base key
 * built by vodKey or seriesEpisodeKey, plus derived "_duration" and "_updated" keys. saveMs either
 * stores these values or clears all three. The getters default to 0, and getPercent combines
 * position and duration. showResumePlaybackDialog formats a saved position and asks whether to
 * resume. Writes are applied asynchronously.
 */
package com.belbenix.unitvpro

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.media3.common.C

/**
 * Progresso de reprodução local (retomada) para VOD e séries.
 */
object PlaybackProgressStore {
    private const val PREFS = "playback_progress_v1"
    const val MIN_RESUME_MS = 10_000L
    private const val MIN_PROGRESS_TO_SAVE_MS = 5_000L
    /**
     * A position within the last 45 seconds of a known duration counts as finished and is not
     * kept.
     */
    private const val END_MARGIN_MS = 45_000L

    fun vodKey(streamId: Int): String = "vod_$streamId"

    fun seriesEpisodeKey(seriesId: Int, episodeId: String): String =
        "series_${seriesId}_${episodeId.trim()}"

    private fun durationKey(key: String): String = "${key}_duration"

    private fun updatedKey(key: String): String = "${key}_updated"

    fun getMs(context: Context, key: String): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(key, 0L)

    fun getDurationMs(context: Context, key: String): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(durationKey(key), 0L)

    fun getUpdatedAt(context: Context, key: String): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(updatedKey(key), 0L)

    fun getPercent(context: Context, key: String): Int {
        val duration = getDurationMs(context, key)
        val position = getMs(context, key)
        if (duration <= 0L || position <= 0L) return 0
        // For example, a position of 30 000 with a duration of 120 000 gives 25.
        return ((position * 100L) / duration).toInt().coerceIn(0, 100)
    }

    /**
     * Drops the derived duration and timestamp keys, leaving base key to position pairs.
     */
    fun allProgressEntries(context: Context): Map<String, Long> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all
            .filter { (k, v) -> !k.endsWith("_duration") && !k.endsWith("_updated") && v is Long }
            .mapValues { it.value as Long }

    // C.TIME_UNSET marca uma duração desconhecida.
    fun saveMs(
        context: Context,
        key: String,
        positionMs: Long,
        durationMs: Long = C.TIME_UNSET
    ) {
        // Positions under 5 seconds erase any earlier entry instead of storing a near-zero resume
        // point.
        if (positionMs < MIN_PROGRESS_TO_SAVE_MS) {
            clear(context, key)
            return
        }
        // With a duration of 3 600 000, a position of 3 560 000 is at least 3 555 000, so the
        // entry is cleared.
        if (durationMs > 0L &&
            durationMs != C.TIME_UNSET &&
            positionMs >= durationMs - END_MARGIN_MS
        ) {
            clear(context, key)
            return
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit(commit = false) {
            putLong(key, positionMs)
            putLong(updatedKey(key), System.currentTimeMillis())
            // When the duration is unknown, any previously stored duration for this key is left in
            // place.
            if (durationMs > 0L && durationMs != C.TIME_UNSET) {
                putLong(durationKey(key), durationMs)
            }
        }
    }

    fun clear(context: Context, key: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit(commit = false) {
            remove(key)
            remove(durationKey(key))
            remove(updatedKey(key))
        }
    }

    fun formatResumeLabel(ms: Long): String {
        // 125 000 ms gives "2:05". Minutes are not split into hours, so 3 725 000 ms gives
        // "62:05".
        val totalSec = ms / 1000
        val m = totalSec / 60
        val s = totalSec % 60
        return "%d:%02d".format(m, s)
    }
}

/** Pergunta ao usuário se deseja continuar de onde parou; cancelar equivale a começar do início. */
fun AppCompatActivity.showResumePlaybackDialog(
    positionMs: Long,
    onContinue: () -> Unit,
    onFromStart: () -> Unit
) {
    val time = PlaybackProgressStore.formatResumeLabel(positionMs)
    // Dismissing with back or outside touch calls onFromStart, the same as the negative button.
    AlertDialog.Builder(this)
        .setTitle("Continuar de onde parou?")
        .setMessage("Há uma reprodução salva aos $time.\n\nDeseja continuar de onde parou?")
        .setPositiveButton("Sim") { _, _ -> onContinue() }
        .setNegativeButton("Não") { _, _ -> onFromStart() }
        .setOnCancelListener { onFromStart() }
        .setCancelable(true)
        .show()
}
