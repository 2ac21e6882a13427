package com.belbenix.unitvpro

import android.content.Context

/**
 * Groups channels that represent the same broadcaster but a different quality.
 *
 * Rules:
 * - A channel name is split into (base name, quality suffix).
 * - Quality suffixes are case-insensitive: [FHD], [HD], [SD], [LOW], FHD, HD, SD, (FHD), (HD)
 * - `NewsTV FHD` and `NewsTV HD` map to the same base name "NewsTV".
 * - Every base name becomes one group; single-quality channels form a group of one.
 *
 * Quality priority for auto-match: SD < HD < FHD (lower number = lower quality).
 */
object ChannelGroupingManager {

    private const val PREFS_NAME = "CHANNEL_GROUPING_PREFS"
    private const val KEY_GROUPING_ENABLED = "grouping_enabled"
    private const val KEY_PREFERRED_QUALITY = "preferred_quality"

    enum class Quality(val label: String) {
        SD("SD"), HD("HD"), FHD("FHD"), AUTO("AUTO");

        companion object {
            /**
             * Unknown or empty labels fall back to SD, so a stored value that matches no label
             * still yields a usable preference.
             */
            fun fromString(s: String): Quality = values().firstOrNull { it.label.equals(s, true) } ?: SD
        }
    }

    // Patterns that identify quality: [FHD], (HD), FHD at end, etc.
    private val QUALITY_PATTERN = Regex(
        """[\[\(|\s_-](FHD|FULLHD|FULL HD|UHD|4K|HD|SD|LOW|AUTO)[\]\)|\s_-]?$""",
        RegexOption.IGNORE_CASE
    )

    // Priority map — lower value = lower quality tier
    internal val QUALITY_PRIORITY = mapOf(
        "SD" to 0, "LOW" to 0, "AUTO" to 0,
        "HD" to 1,
        "FHD" to 2, "FULLHD" to 2, "FULL HD" to 2,
        "UHD" to 3, "4K" to 3
    )

    data class ChannelGroup(
        val baseName: String,
        val variants: List<LiveStream>,
        val representative: LiveStream   // The variant chosen for normal browsing
    )

    // ── Settings ────────────────────────────────────────────────────────────

    private fun getPrefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Grouping is on by default until the user turns it off.
     */
    fun isGroupingEnabled(context: Context): Boolean =
        getPrefs(context).getBoolean(KEY_GROUPING_ENABLED, true)

    fun setGroupingEnabled(context: Context, enabled: Boolean) =
        getPrefs(context).edit().putBoolean(KEY_GROUPING_ENABLED, enabled).apply()

    fun getPreferredQuality(context: Context): Quality =
        Quality.fromString(getPrefs(context).getString(KEY_PREFERRED_QUALITY, "SD") ?: "SD")

    fun setPreferredQuality(context: Context, quality: Quality) =
        getPrefs(context).edit().putString(KEY_PREFERRED_QUALITY, quality.label).apply()

    // ── Core logic ──────────────────────────────────────────────────────────

    /** Extracts quality suffix from a channel name, e.g. "NewsTV FHD" → "FHD". Returns null if none. */
    fun extractQuality(name: String): String? {
        // The pattern needs a leading bracket, space, underscore, pipe or dash, so "NewsHD" has no
        // quality while "News HD" and "News_HD" do.
        val m = QUALITY_PATTERN.find(name) ?: return null
        return m.groupValues[1].uppercase()
    }

    /** Strips quality suffix from name, e.g. "NewsTV FHD" → "NewsTV". */
    fun extractBaseName(name: String): String =
        name.replace(QUALITY_PATTERN, "").trim().trimEnd('[', '(', ' ', '-', '_', '|')

    /**
     * Groups a list of channels by their base name.
     * Every base name yields one group; a channel without siblings forms a single-item group.
     */
    fun groupChannels(channels: List<LiveStream>, context: Context): List<ChannelGroup> {
        // With grouping off, channels keep their full names and list order, and no quality lookup
        // runs.
        if (!isGroupingEnabled(context)) {
            // Return every channel as its own single-item group
            return channels.map { ChannelGroup(it.name, listOf(it), it) }
        }
        val preferred = getPreferredQuality(context)

        // Build a map: baseName → list of streams
        val grouped = mutableMapOf<String, MutableList<LiveStream>>()
        for (ch in channels) {
            // A name made only of a quality tag, such as "HD", strips to blank; falling back to
            // the full name keeps it from joining every other bare-tag channel under an empty key.
            val base = extractBaseName(ch.name).ifBlank { ch.name }
            grouped.getOrPut(base) { mutableListOf() }.add(ch)
        }

        // Groups come out in first-seen order of each base name, because mutableMapOf keeps
        // insertion order.
        return grouped.map { (base, variants) ->
            // Sort variants by ascending quality priority; unknown quality first
            val sorted = variants.sortedBy { ch ->
                QUALITY_PRIORITY[extractQuality(ch.name)?.uppercase()] ?: -1
            }
            // Variants are already sorted, so variants[0] in the fallback is the lowest tier, or
            // an untagged channel, which sorts at -1.
            val representative = findPreferredVariant(sorted, preferred)
            ChannelGroup(base, sorted, representative)
        }
    }

    /** Picks the variant to show when the group is first opened */
    private fun findPreferredVariant(variants: List<LiveStream>, preferred: Quality): LiveStream {
        if (variants.size == 1) return variants[0]

        // Look for exact match to preferred quality
        val exact = variants.firstOrNull { ch ->
            extractQuality(ch.name)?.equals(preferred.label, true) == true
        }
        // AUTO matches only a channel literally tagged AUTO; otherwise the lowest tagged tier
        // wins, e.g. [HD, FHD] with preference SD picks HD.
        if (exact != null) return exact

        // Otherwise pick the lowest quality available (SD over FHD)
        return variants
            .filter { extractQuality(it.name) != null }
            .minByOrNull { QUALITY_PRIORITY[extractQuality(it.name)?.uppercase()] ?: 999 }
            ?: variants[0]
    }

    /**
     * For playback from channel detail screen: given the selected stream,
     * returns the full variant list so user can switch.
     */
    fun getVariantsForChannel(channel: LiveStream, allChannels: List<LiveStream>, context: Context): List<LiveStream> {
        if (!isGroupingEnabled(context)) return listOf(channel)
        val base = extractBaseName(channel.name).ifBlank { channel.name }
        // The match here ignores case, unlike the exact-key map in groupChannels, so "newstv HD"
        // counts as a variant of "NewsTV FHD" here but forms a separate group there.
        val variants = allChannels.filter { extractBaseName(it.name).equals(base, true) }
        return if (variants.isEmpty()) listOf(channel) else variants.sortedBy { ch ->
            QUALITY_PRIORITY[extractQuality(ch.name)?.uppercase()] ?: -1
        }
    }
}
