/*
 * Holds one scheduled program. scheduledAt defaults to creation time, and ScheduleManager
 * identifies entries by channelId with startTimestamp.
 */
package com.belbenix.unitvpro

data class ScheduledProgram(
    val channelId: Int,
    val channelName: String,
    val channelLogo: String?,
    val programTitle: String,
    val startTime: String,
    val endTime: String,
    val startTimestamp: Long,
    val scheduledAt: Long = System.currentTimeMillis(),
    val channelCategoryId: String? = null,
    val scheduleType: String? = null
)
