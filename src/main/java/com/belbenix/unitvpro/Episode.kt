package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable: an episode without an id is kept in the list but cannot be played.
 */
data class Episode(
    @SerializedName("id") val id: String?,
    @SerializedName("episode_num") val episodeNum: Int?,
    @SerializedName("title") val title: String?,
    @SerializedName("container_extension") val containerExtension: String?,
    @SerializedName("info") val info: Info?
) {
    /** duration is "h:m:s", "m:s" or plain seconds. */
    data class Info(@SerializedName("duration") val duration: String?)
}
