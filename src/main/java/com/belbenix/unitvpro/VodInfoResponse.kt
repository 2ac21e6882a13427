/*
 * Gson maps the VOD-info JSON reply onto these classes: both top-level objects may be null, every
 * Info field stays a raw string, and the release date is read from whichever of its two key
 * spellings arrives.
 */
package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

data class VodInfoResponse(
    @SerializedName("info") val info: Info?,
    @SerializedName("movie_data") val movieData: MovieData?
) {
    /** get_vod_info sends releasedate, get_series_info releaseDate. */
    data class Info(
        @SerializedName("plot") val plot: String?,
        @SerializedName("genre") val genre: String?,
        @SerializedName("rating") val rating: String?,
        @SerializedName(value = "releasedate", alternate = ["releaseDate"]) val releaseDate: String?
    )
}
