/*
 * Saves the branding values held in DataHolder to private shared preferences and warms Glide's
 * disk cache for their images. saveCurrent writes the five values, storing nulls as empty strings,
 * and restoreToMemory reads them back. The preload methods each start a new thread that downloads
 * selected URLs one after another through preloadUrl. Each download blocks for at most 4500 ms and
 * its failures are caught and logged, so a done callback still runs when downloads fail.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.FutureTarget
import java.io.File
import java.util.concurrent.TimeUnit

object BrandingAssetCache {

    private const val PREFS = "PANEL_BRANDING_CACHE"
    private const val KEY_APP_BG = "APP_BACKGROUND_URL"
    private const val KEY_LOGIN_BG = "LOGIN_BACKGROUND_URL"
    private const val KEY_SPLASH_BG = "SPLASH_BACKGROUND_URL"
    private const val KEY_LOGO = "APP_LOGO_URL"
    private const val KEY_NAME = "APP_NAME"

    private const val TAG = "BrandingAssetCache"

    /**
     * Only non-blank stored values overwrite DataHolder, so the empty strings that saveCurrent
     * writes for nulls leave the in-memory values as they are.
     */
    fun restoreToMemory(context: Context) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        p.getString(KEY_APP_BG, null)?.takeIf { it.isNotBlank() }?.let {
            DataHolder.appBackgroundUrl = it
        }

        p.getString(KEY_LOGIN_BG, null)?.takeIf { it.isNotBlank() }?.let {
            DataHolder.loginBackgroundUrl = it
        }

        p.getString(KEY_SPLASH_BG, null)?.takeIf { it.isNotBlank() }?.let {
            DataHolder.splashBackgroundUrl = it
        }

        p.getString(KEY_LOGO, null)?.takeIf { it.isNotBlank() }?.let {
            DataHolder.appLogoUrl = it
        }

        p.getString(KEY_NAME, null)?.takeIf { it.isNotBlank() }?.let {
            DataHolder.appName = it
        }
    }

    /**
     * apply() commits in the background, so a restoreToMemory in the same process sees these
     * values through the shared preferences instance.
     */
    fun saveCurrent(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_APP_BG, DataHolder.appBackgroundUrl ?: "")
            .putString(KEY_LOGIN_BG, DataHolder.loginBackgroundUrl ?: "")
            .putString(KEY_SPLASH_BG, DataHolder.splashBackgroundUrl ?: "")
            .putString(KEY_LOGO, DataHolder.appLogoUrl ?: "")
            .putString(KEY_NAME, DataHolder.appName ?: "")
            .apply()
    }

    /**
     * done runs on the new background thread after both downloads finish, time out or fail, so any
     * view work inside it has to be posted to the main thread.
     */
    fun preloadLoginAssets(context: Context, done: () -> Unit) {
        Thread {
            preloadUrl(context, DataHolder.loginBackgroundUrl)
            preloadUrl(context, DataHolder.appLogoUrl)
            done.invoke()
        }.start()
    }

    fun preloadAppAssets(context: Context, done: (() -> Unit)? = null) {
        Thread {
            preloadUrl(context, DataHolder.appBackgroundUrl)
            preloadUrl(context, DataHolder.appLogoUrl)
            done?.invoke()
        }.start()
    }

    /**
     * This method takes no callback, and its four downloads run one after another on a single
     * thread.
     */
    fun preloadAll(context: Context) {
        Thread {
            preloadUrl(context, DataHolder.loginBackgroundUrl)
            preloadUrl(context, DataHolder.appBackgroundUrl)
            preloadUrl(context, DataHolder.splashBackgroundUrl)
            preloadUrl(context, DataHolder.appLogoUrl)
        }.start()
    }

    /**
     * Null or blank URLs return before any Glide request is made: "  " trims to empty and is
     * skipped.
     */
    private fun preloadUrl(context: Context, url: String?) {
        val clean = url?.trim().orEmpty()
        if (clean.isEmpty()) return

        var target: FutureTarget<File>? = null
        try {
            // The application context keeps the request from being tied to an activity, and DATA
            // caches the downloaded source bytes rather than a transformed image.
            target = Glide.with(context.applicationContext)
                .downloadOnly()
                .load(clean)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .submit()

            // A timeout throws and is logged like any other failure, so four slow images can hold
            // preloadAll for about 18 s (4 × 4.5 s).
            target.get(4500, TimeUnit.MILLISECONDS)
        } catch (t: Throwable) {
            Log.d(TAG, "Falha ao pré-carregar asset: ${t.message}")
        } finally {
            // Releases the request whether the file reached the disk cache, timed out or failed.
            target?.let { Glide.with(context.applicationContext).clear(it) }
        }
    }
}
