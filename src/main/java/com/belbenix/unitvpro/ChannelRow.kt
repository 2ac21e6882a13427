package com.belbenix.unitvpro

/**
 * A single display row in the channel list.
 * - If grouped: one row per base name, [displayName] = base name, variants contains all qualities.
 * - If ungrouped: one row per stream, variants = listOf(stream).
 */
data class ChannelRow(
    val displayName: String,   // Shown in the list (base name, e.g. "NewsTV")
    val primaryStream: LiveStream, // Representative stream of the row
    val variants: List<LiveStream>, // All quality variants (1 = ungrouped)
    val baseName: String,
    val qualityLabel: String?  // e.g. "FHD", or null
)
