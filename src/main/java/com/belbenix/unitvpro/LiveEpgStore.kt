/*
 * Fetches short EPG listings per stream through the repository, reduces them to a now/next summary
 * with progress, and caches each summary in memory for 90 seconds. Callers read fresh values with
 * peek or fetch with preload/request, which skip ids already being fetched and report each result,
 * null included, through onUpdate.
 */
package com.belbenix.unitvpro

import android.util.Base64
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object LiveEpgStore {
    private const val TTL_MS = 90_000L

    data class GuideEntry(val title: String, val startMs: Long, val endMs: Long)

    data class NowNext(
        val currentTitle: String,
        val nextTitle: String,
        val currentTimeText: String,
        val progressPercent: Int,
        val entries: List<GuideEntry>
    )

    private data class CacheEntry(val value: NowNext, val fetchedAt: Long)

    /**
     * Only successful parses are stored, so a failed fetch is retried on the next request.
     */
    private val cache = ConcurrentHashMap<Int, CacheEntry>()
    /**
     * Holds the ids with a fetch outstanding; every access synchronizes on the set itself.
     */
    private val inFlight = mutableSetOf<Int>()

    fun peek(streamId: Int): NowNext? {
        val entry = cache[streamId] ?: return null
        /**
         * Stale entries stay in the map but are hidden once they are older than TTL_MS.
         */
        return entry.value.takeIf { System.currentTimeMillis() - entry.fetchedAt <= TTL_MS }
    }

    fun preload(
        repository: DataRepository,
        dns: String,
        user: String,
        pass: String,
        streams: List<LiveStream>,
        onUpdate: (Int, NowNext?) -> Unit
    ) {
        // Only the first eight distinct streams are handled; cached ones skip the fetch.
        streams.distinctBy { it.streamId }.take(8).forEach { stream ->
            peek(stream.streamId)?.let {
                onUpdate(stream.streamId, it)
                return@forEach
            }
            request(repository, dns, user, pass, stream.streamId, onUpdate)
        }
    }

    fun request(
        repository: DataRepository,
        dns: String,
        user: String,
        pass: String,
        streamId: Int,
        onUpdate: (Int, NowNext?) -> Unit
    ) {
        synchronized(inFlight) {
            // A duplicate request returns silently; only the first caller's onUpdate gets the
            // result.
            if (inFlight.contains(streamId)) return
            inFlight.add(streamId)
        }

        repository.getShortEpg(dns, user, pass, streamId) { response ->
            val value = parse(response?.epgListings.orEmpty())
            if (value != null) {
                cache[streamId] = CacheEntry(value, System.currentTimeMillis())
            }
            synchronized(inFlight) { inFlight.remove(streamId) }
            onUpdate(streamId, value)
        }
    }

    private fun parse(listings: List<EpgListing>): NowNext? {
        val entries = listings.mapNotNull { listing ->
            val start = listing.startTimestamp?.times(1000)
                ?: listing.start?.toLongOrNull()?.times(1000)
            val end = listing.stopTimestamp?.times(1000)
                ?: listing.end?.toLongOrNull()?.times(1000)
            if (start == null || end == null || end <= start) null
            else GuideEntry(decodeTitle(listing.title), start, end)
        }.sortedBy { it.startMs }
        if (entries.isEmpty()) return null

        val now = System.currentTimeMillis()
        // With no entry spanning now, the earliest entry becomes current.
        val current = entries.firstOrNull { now in it.startMs until it.endMs } ?: entries.first()
        // Otherwise next is the entry after current in sorted order; if current is last, that is
        // current itself.
        val next = entries.firstOrNull { it.startMs >= current.endMs }
            ?: entries.getOrNull((entries.indexOf(current) + 1).coerceAtMost(entries.lastIndex))
        val duration = maxOf(current.endMs - current.startMs, 1L)
        // Example: at 20:15, a 20:00-21:00 show has 900000 of 3600000 ms elapsed, so progress is
        // 25.
        val elapsed = (now - current.startMs).coerceIn(0, duration)

        return NowNext(
            currentTitle = current.title.ifBlank { "Programação" },
            nextTitle = next?.title?.ifBlank { "Sem próximo programa" } ?: "Sem próximo programa",
            currentTimeText = "${formatTime(current.startMs)}-${formatTime(current.endMs)}",
            progressPercent = ((elapsed * 100L) / duration).toInt().coerceIn(0, 100),
            entries = entries
        )
    }

    // Titles may arrive Base64-encoded; keep the raw text if decoding yields nothing readable.
    private fun decodeTitle(value: String?): String {
        val raw = value?.trim().orEmpty()
        if (raw.isBlank()) return ""
        return try {
            val decoded = String(Base64.decode(raw, Base64.DEFAULT), Charsets.UTF_8)
            // Any letter or digit accepts the decoding; malformed Base64 throws and falls back to
            // raw.
            if (decoded.any { it.isLetterOrDigit() }) decoded else raw
        } catch (_: Exception) {
            raw
        }
    }

    private fun formatTime(ms: Long): String {
        // Uses the default time zone and formats as 24-hour HH:mm.
        val cal = Calendar.getInstance()
        cal.timeInMillis = ms
        return String.format(
            Locale.getDefault(),
            "%02d:%02d",
            cal.get(Calendar.HOUR_OF_DAY),
            cal.get(Calendar.MINUTE)
        )
    }
}
