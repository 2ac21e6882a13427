/*
 * Gson model of one live channel; annotations bind the snake_case JSON keys, and the last two
 * fields may be absent.
 */
package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

data class LiveStream(
    @SerializedName("name") val name: String,
    @SerializedName("stream_id") val streamId: Int,
    @SerializedName("stream_icon") val streamIcon: String?,
    @SerializedName("epg_channel_id") val epgChannelId: String? = null,
    @SerializedName("category_id") val categoryId: String? = null
)
