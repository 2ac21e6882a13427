/*
 * Holds one scheduled programme for a live channel and stream.
 */
package com.belbenix.unitvpro

data class LiveScheduleItem(
    val id: String,
    val channelName: String,
    val streamId: Int,
    val title: String,
    val startMs: Long,
    val endMs: Long
)
