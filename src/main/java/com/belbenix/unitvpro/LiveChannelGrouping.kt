package com.belbenix.unitvpro

import java.util.Locale

object LiveChannelGrouping {

    /**
     * Strips one trailing quality tag, optionally bracketed or dash-prefixed, e.g. "News [FHD]"
     * becomes "News". The tag starts a word, so "World" keeps its "LD".
     */
    private val suffixRegex = Regex(
        """\s*([\[\(\-])?\s*\b(4K|UHD|FHD|FULLHD|HD|SD|LD|1080P|720P|480P|360P|H265|H264|HEVC)\s*([\]\)])?\s*$""",
        RegexOption.IGNORE_CASE
    )

    private val multiSpace = Regex("""\s+""")

    // SD and LD count only as words of their own, not inside names such as "Gold" or "Tuesday".
    private val sdOrLdWord = Regex("""\b(SD|LD)\b""")

    fun buildRows(
        channels: List<LiveStream>,
        groupingEnabled: Boolean,
        preferredQuality: LiveTvPrefs.PreferredQuality
    ): List<ChannelRow> {
        // With grouping off, each channel is its own row with one variant, kept in input order and
        // unsorted.
        if (!groupingEnabled) {
            return channels.map { channel ->
                ChannelRow(
                    displayName = cleanupDisplayName(channel.name),
                    primaryStream = channel,
                    variants = listOf(channel),
                    baseName = normalizeBaseName(channel.name),
                    qualityLabel = detectQuality(channel.name)
                )
            }
        }

        return channels
            .groupBy { normalizeBaseName(it.name) }
            .values
            .map { variants ->
                val primary = variants.minByOrNull { qualityScore(it.name, preferredQuality) } ?: variants.first()
                ChannelRow(
                    displayName = cleanupDisplayName(normalizeBaseName(primary.name)),
                    primaryStream = primary,
                    variants = variants,
                    baseName = normalizeBaseName(primary.name),
                    qualityLabel = detectQuality(primary.name)
                )
            }
            .sortedBy { it.displayName.lowercase(Locale.getDefault()) }
    }

    fun selectVariant(row: ChannelRow, preferredQuality: LiveTvPrefs.PreferredQuality): LiveStream {
        return row.variants.minByOrNull { qualityScore(it.name, preferredQuality) } ?: row.primaryStream
    }

    fun selectVariantByLabel(row: ChannelRow, quality: String?): LiveStream {
        val normalized = quality?.trim()?.uppercase(Locale.getDefault())
        // Labels compare against detectQuality output, so only "FHD", "HD" or "SD" can match; a
        // null or unknown label falls back to the primary stream.
        return row.variants.firstOrNull { detectQuality(it.name) == normalized } ?: row.primaryStream
    }

    fun normalizeBaseName(name: String): String {
        val cleaned = name.trim()
            .replace(suffixRegex, "")
            .replace("|", " ")
            .replace("•", " ")
            .replace(multiSpace, " ")
            .trim()
        // A name made only of a quality tag, e.g. "HD", would clean to blank, so the trimmed
        // original is kept as its own group key.
        return cleaned.ifBlank { name.trim() }
    }

    fun cleanupDisplayName(name: String): String = name.trim().replace(multiSpace, " ")

    fun detectQuality(name: String): String? {
        val upper = name.uppercase(Locale.getDefault())
        return when {
            // Order matters because the HD checks are plain substring tests: "FHD" and "UHD" contain
            // "HD", so the full-HD checks must run before the "HD" branch. 4K and UHD are folded
            // into "FHD".
            upper.contains("4K") || upper.contains("UHD") || upper.contains("FULLHD") || upper.contains("FHD") || upper.contains("1080P") -> "FHD"
            upper.contains("HD") || upper.contains("720P") -> "HD"
            sdOrLdWord.containsMatchIn(upper) || upper.contains("480P") || upper.contains("360P") -> "SD"
            else -> null
        }
    }

    // Lower score means closer to the preferred quality; unknown quality ranks last.
    private fun qualityScore(name: String, preferredQuality: LiveTvPrefs.PreferredQuality): Int {
        return when (preferredQuality) {
            LiveTvPrefs.PreferredQuality.SD -> when (detectQuality(name)) {
                "SD" -> 0
                "HD" -> 1
                "FHD" -> 2
                else -> 3
            }
            LiveTvPrefs.PreferredQuality.HD -> when (detectQuality(name)) {
                "HD" -> 0
                "FHD" -> 1
                "SD" -> 2
                else -> 3
            }
            LiveTvPrefs.PreferredQuality.FHD -> when (detectQuality(name)) {
                "FHD" -> 0
                "HD" -> 1
                "SD" -> 2
                else -> 3
            }
        }
    }
}
