package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

/**
 * The constructor order is (name, streamId, streamIcon, backdrop, container extension, category id).
 */
data class VodStream(
    @SerializedName("name") val name: String,
    @SerializedName("stream_id") val streamId: Int,
    @SerializedName("stream_icon") val streamIcon: String?,
    @SerializedName("backdrop_path") val backdropPath: List<String>? = null,
    @SerializedName("container_extension") val containerExtension: String? = null,
    @SerializedName("category_id") val categoryId: String? = null
)
