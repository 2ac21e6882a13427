/*
 * Groups three optional banner sections, each defaulting to null when not supplied.
 */
package com.belbenix.unitvpro

data class NewsSections(
    val em_alta: BannerSection? = null,
    val mais_assistidos: BannerSection? = null,
    val mais_popular: BannerSection? = null
)
