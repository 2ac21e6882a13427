/*
 * Gson model whose "epg_listings" array maps to epgListings, null when absent.
 */
package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

data class ShortEpgResponse(@SerializedName("epg_listings") val epgListings: List<EpgListing>? = null)
