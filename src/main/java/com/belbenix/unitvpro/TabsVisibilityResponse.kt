/*
 * Wraps the tab flags with a success marker and a ts value.
 */
package com.belbenix.unitvpro

data class TabsVisibilityResponse(
    val success: Boolean? = null,
    val tabs_visibility: TabsVisibility? = null,
    val ts: Long = 0
)
