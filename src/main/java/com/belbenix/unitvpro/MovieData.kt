/*
 * A movie entry whose annotations map snake_case JSON keys to properties.
 */
package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

data class MovieData(
    @SerializedName("stream_id") val streamId: Int,
    @SerializedName("container_extension") val containerExtension: String?,
    @SerializedName("name") val name: String?
)
