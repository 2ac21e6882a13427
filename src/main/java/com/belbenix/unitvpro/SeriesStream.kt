/*
 * Gson model of one series entry; the category fields default to null when the JSON omits them.
 */
package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

data class SeriesStream(
    @SerializedName("name") val name: String,
    @SerializedName("series_id") val seriesId: Int,
    @SerializedName("cover") val cover: String?,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("category_name") val categoryName: String? = null
)
