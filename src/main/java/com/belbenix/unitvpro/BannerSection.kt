/*
 * Groups banner items under a mode string that defaults to "automatico".
 */
package com.belbenix.unitvpro

data class BannerSection(
    val mode: String = "automatico",
    val items: List<BannerItem> = emptyList()
)
