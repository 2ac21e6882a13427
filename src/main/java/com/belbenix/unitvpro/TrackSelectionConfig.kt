/*
 * Describes one track choice: either switch a track type off, or pick one track index inside a
 * given group.
 */
package com.belbenix.unitvpro

import androidx.media3.common.TrackGroup

data class TrackSelectionConfig(
    val disable: Boolean,
    val trackGroup: TrackGroup? = null,
    val trackIndex: Int = -1
) {
    companion object {
        /**
         * Leaves trackGroup null and trackIndex at -1, so those fields hold no selection whenever
         * disable is true.
         */
        fun disable(): TrackSelectionConfig = TrackSelectionConfig(disable = true)
        fun enable(trackGroup: TrackGroup, trackIndex: Int): TrackSelectionConfig = TrackSelectionConfig(
            disable = false,
            trackGroup = trackGroup,
            trackIndex = trackIndex
        )
    }
}
