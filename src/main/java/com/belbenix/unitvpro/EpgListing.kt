/*
 * Gson maps each EPG entry's JSON keys to these nullable fields. The dialog compares
 * startTimestamp and stopTimestamp with the current time to find the program now airing.
 */
package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

data class EpgListing(
    @SerializedName("id") val id: String?,
    @SerializedName("epg_id") val epgId: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("start") val start: String?,
    @SerializedName("end") val end: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("start_timestamp") val startTimestamp: Long?,
    @SerializedName("stop_timestamp") val stopTimestamp: Long?
)
