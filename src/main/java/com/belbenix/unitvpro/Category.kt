package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

/**
 * A data class, so two categories with the same id and name are equal (indexOf and distinct rely
 * on it).
 */
data class Category(
    @SerializedName("category_id") val categoryId: String,
    @SerializedName("category_name") val categoryName: String
)
