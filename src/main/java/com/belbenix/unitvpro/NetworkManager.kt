package com.belbenix.unitvpro

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds one Retrofit service per base URL and reuses it; every service and the player share one
 * OkHttp client. Callbacks are delivered on the main thread, as Retrofit does on Android, since the
 * callers touch views in them.
 */
class NetworkManager(context: Context, dnsManager: DnsManager) {

    val streamingOkHttpClient = OkHttpClient()
    private val services = ConcurrentHashMap<String, Any>()

    fun getXtreamApi(dns: String): XtreamApiService = service(dns, XtreamApiService::class.java)

    fun getPanelApi(url: String): PanelApiService = service(url, PanelApiService::class.java)

    /**
     * A trailing "/" is added, since Retrofit resolves the relative endpoints against the base URL.
     * A URL Retrofit cannot parse throws here.
     */
    private fun <T> service(url: String, type: Class<T>): T {
        val base = if (url.endsWith("/")) url else "$url/"
        // getOrPut on a ConcurrentHashMap may build a service twice under contention, but only one
        // is stored and returned afterwards.
        return type.cast(services.getOrPut("${type.name}|$base") {
            Retrofit.Builder()
                .baseUrl(base)
                .client(streamingOkHttpClient)
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(type)
        })
    }
}
