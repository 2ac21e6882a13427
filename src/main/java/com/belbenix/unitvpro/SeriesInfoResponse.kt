package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

/**
 * episodes maps each season number, as a string, to its episodes.
 */
data class SeriesInfoResponse(
    @SerializedName("info") val info: VodInfoResponse.Info?,
    @SerializedName("episodes") val episodes: Map<String, List<Episode>>?
)
