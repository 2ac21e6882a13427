/*
 * Retrofit builds each method as a GET on the same relative path, putting the account and the
 * action into the query string, and the configured converter turns the body into the declared
 * model type. Kotlin default values supply the action when a caller passes only the account, so
 * each method is tied to one server action unless the caller overrides it. The plain methods
 * return a Call that does nothing until the caller runs execute or enqueue. The Suspend methods
 * are for coroutines and return a Response, so the caller checks the HTTP status before it reads
 * the body.
 */
package com.belbenix.unitvpro

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Every call goes to player_api.php with the account; the action query parameter selects the
 * list, and without one the server answers the login (user_info and server_info).
 */
interface XtreamApiService {
    /**
     * Takes only the account and sends no action, so the reply is parsed as LoginResponse; the
     * returned Call can be executed or enqueued once.
     */
    @GET("player_api.php")
    fun login(
        @Query("username") user: String,
        @Query("password") pass: String
    ): Call<LoginResponse>

    /**
     * Callers normally pass only the account; any other action value would still be parsed as a
     * list of Category.
     */
    @GET("player_api.php")
    fun getLiveCategories(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_live_categories"
    ): Call<List<Category>>

    /**
     * Same shape as getLiveCategories; only the default action differs, and the reply is parsed
     * into the same Category list type.
     */
    @GET("player_api.php")
    fun getSeriesCategories(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_series_categories"
    ): Call<List<Category>>

    /**
     * Has no category_id parameter, so this call cannot narrow the live list by category.
     */
    @GET("player_api.php")
    fun getLiveStreams(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_live_streams"
    ): Call<List<LiveStream>>

    /**
     * A null categoryId leaves the parameter out, so the whole list comes back.
     */
    @GET("player_api.php")
    fun getVodStreams(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_vod_streams",
        @Query("category_id") categoryId: String? = null
    ): Call<List<VodStream>>

    /**
     * categoryId comes after the defaulted action, so a caller filtering by category must name
     * categoryId or also pass action.
     */
    @GET("player_api.php")
    fun getSeries(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_series",
        @Query("category_id") categoryId: String? = null
    ): Call<List<SeriesStream>>

    /**
     * vodId has no default and follows a defaulted action, so callers pass it by name; the reply
     * is a single object, not a list.
     */
    @GET("player_api.php")
    fun getVodInfo(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_vod_info",
        @Query("vod_id") vodId: Int
    ): Call<VodInfoResponse>

    /**
     * Same pattern as getVodInfo: seriesId is required and must be named, and the reply is one
     * object.
     */
    @GET("player_api.php")
    fun getSeriesInfo(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_series_info",
        @Query("series_id") seriesId: Int
    ): Call<SeriesInfoResponse>

    /**
     * streamId comes third so it can be passed by position; titles arrive Base64-encoded.
     */
    @GET("player_api.php")
    fun getShortEpg(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("stream_id") streamId: Int,
        @Query("action") action: String = "get_short_epg"
    ): Call<ShortEpgResponse>

    /**
     * Suspending form of getLiveCategories: a non-2xx status comes back inside the Response
     * instead of being thrown, so callers check isSuccessful and allow for a null body.
     */
    @GET("player_api.php")
    suspend fun getLiveCategoriesSuspend(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_live_categories"
    ): Response<List<Category>>

    /**
     * VOD categories are offered here only as a suspending call, with the same default-action
     * pattern.
     */
    @GET("player_api.php")
    suspend fun getVodCategoriesSuspend(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_vod_categories"
    ): Response<List<Category>>

    /**
     * Suspending twin of getSeriesCategories, returning a Response for status checks.
     */
    @GET("player_api.php")
    suspend fun getSeriesCategoriesSuspend(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_series_categories"
    ): Response<List<Category>>

    /**
     * Suspending twin of getLiveStreams; like it, this call takes no category filter.
     */
    @GET("player_api.php")
    suspend fun getLiveStreamsSuspend(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_live_streams"
    ): Response<List<LiveStream>>

    /**
     * Unlike getVodStreams, this call has no category_id, so it asks for the whole VOD list.
     */
    @GET("player_api.php")
    suspend fun getVodStreamsSuspend(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_vod_streams"
    ): Response<List<VodStream>>

    /**
     * Keeps the optional category filter of getSeries in suspending form.
     */
    @GET("player_api.php")
    suspend fun getSeriesSuspend(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_series",
        @Query("category_id") categoryId: String? = null
    ): Response<List<SeriesStream>>
}
