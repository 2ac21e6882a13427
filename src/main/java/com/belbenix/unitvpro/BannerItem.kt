/*
 * Banner entry whose fields all have defaults, with active starting at 1.
 */
package com.belbenix.unitvpro

data class BannerItem(
    val id: Int = 0,
    val title: String? = null,
    val image_url: String? = null,
    val active: Int = 1,
    val sort_order: Int = 0
)
