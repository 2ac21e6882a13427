/*
 * Fills Glide's disk cache with the branding images whose URLs DataHolder holds, so later screens
 * can load them from cache. The work runs on the IO dispatcher and downloads one URL at a time,
 * waiting up to 12 seconds for each. A failed or timed-out download is logged and the loop moves
 * on to the next URL.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object StartupBrandingPreloader {
    private const val TAG = "StartupBrandingPreloader"

    suspend fun preload(context: Context) = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        // Null or blank URLs are dropped, and duplicates are removed so a shared image is fetched
        // only once.
        val urls = listOf(
            DataHolder.loginBackgroundUrl?.trim()?.takeIf { it.isNotEmpty() },
            DataHolder.splashBackgroundUrl?.trim()?.takeIf { it.isNotEmpty() },
            DataHolder.appBackgroundUrl?.trim()?.takeIf { it.isNotEmpty() },
            DataHolder.appLogoUrl?.trim()?.takeIf { it.isNotEmpty() }
        ).filterNotNull().distinct()

        for (url in urls) {
            try {
                // downloadOnly with DiskCacheStrategy.ALL stores the source data without decoding.
                // The blocking get means four slow URLs can hold this coroutine for up to 48
                // seconds.
                Glide.with(appContext)
                    .downloadOnly()
                    .load(url)
                    .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .submit()
                    .get(12, TimeUnit.SECONDS)
                Log.d(TAG, "Asset visual pronto no cache: $url")
            } catch (e: Exception) {
                Log.w(TAG, "Falha ao pré-carregar asset visual: ${e.message}")
            }
        }
    }
}
