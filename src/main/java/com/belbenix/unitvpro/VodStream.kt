package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

/**
 * The constructor order is (name, streamId, streamIcon, backdrop, container extension, category id);
 * showcase cards pass the last three as coverImage, extra1 and extra2.
 */
data class VodStream(
    @SerializedName("name") val name: String,
    @SerializedName("stream_id") val streamId: Int,
    @SerializedName("stream_icon") val streamIcon: String?,
    @SerializedName("backdrop_path") val coverImage: List<String>? = null,
    @SerializedName("container_extension") val extra1: String? = null,
    @SerializedName("category_id") val extra2: String? = null
) {
    val backdropPath: List<String>? get() = coverImage
    val containerExtension: String? get() = extra1
    val categoryId: String? get() = extra2
}
