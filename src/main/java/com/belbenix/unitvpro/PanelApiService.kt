/*
 * Declares Retrofit GET calls to one api.php endpoint, where the action query parameter selects
 * the operation. Each method returns a Call that runs only when executed or enqueued.
 */
package com.belbenix.unitvpro

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface PanelApiService {
    /**
     * checkMac is the only method whose mac value must be passed; the others default it.
     */
    @GET("api.php")
    fun checkMac(
        @Query("action") action: String = "check_mac",
        @Query("mac") mac: String
    ): Call<MacResponse>

    @GET("api.php")
    fun getConfig(
        @Query("action") action: String = "get_config",
        @Query("mac") mac: String = ""
    ): Call<ConfigResponse>

    @GET("api.php")
    fun getTabsVisibility(
        @Query("action") action: String = "get_tabs_visibility",
        @Query("mac") mac: String = ""
    ): Call<TabsVisibilityResponse>

    @GET("api.php")
    fun getPurchaseKey(
        @Query("action") action: String = "get_purchase_key",
        @Query("mac") mac: String = ""
    ): Call<PurchaseKeyResponse>
}
