/*
 * Applies branding from DataHolder to views and uses bundled resources whenever a value is
 * missing. Both wallpaper methods follow the same flow. They show the view, set the fallback as
 * its background and build a source key. They skip all work if the view's tag already holds that
 * key and the view has a drawable, and otherwise load the URL with Glide or show the fallback.
 * applyLogo loads the logo without that key check or a crop, and applyAppName chooses between the
 * stored name and a fallback text.
 */
package com.belbenix.unitvpro

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions

object BrandingHelper {

    fun applyWallpaper(
        activity: Activity,
        ivBg: ImageView?,
        fallbackRes: Int = R.drawable.bg_main
    ) {
        if (ivBg == null) return

        ivBg.visibility = View.VISIBLE
        // The fallback sits behind the image, so the area is not empty while Glide loads or where
        // the image is transparent.
        ivBg.setBackgroundResource(fallbackRes)

        val url = DataHolder.appBackgroundUrl?.trim().orEmpty()
        // For example, " a.png " trims to the key "url:a.png", and with no URL the key is "res:"
        // followed by the resource id.
        val key = when {
            url.isNotEmpty() -> "url:$url"
            else -> "res:$fallbackRes"
        }

        // Skip reloading when the same source is already displayed
        if (ivBg.tag == key && ivBg.drawable != null) return
        // The tag is set before loading, and Glide's placeholder gives the view a drawable right
        // away, so a repeat call made during a pending load is also skipped.
        ivBg.tag = key

        if (url.isNotEmpty()) {
            Glide.with(activity)
                .load(url)
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(fallbackRes)
                        .error(fallbackRes)
                        .dontAnimate()
                        .transform(CenterCrop())
                )
                .into(ivBg)
        } else {
            // Clearing cancels any pending URL load on this view so it cannot later replace the
            // fallback.
            Glide.with(activity).clear(ivBg)
            ivBg.setImageResource(fallbackRes)
        }
    }

    /**
     * This method uses the same flow as applyWallpaper but reads loginBackgroundUrl. Its keys have
     * the same form, so the same URL already shown by either method skips the reload.
     */
    fun applyLoginSplashWallpaper(
        activity: Activity,
        ivBg: ImageView?,
        fallbackRes: Int = R.drawable.bg_main
    ) {
        if (ivBg == null) return

        ivBg.visibility = View.VISIBLE
        ivBg.setBackgroundResource(fallbackRes)

        val url = DataHolder.loginBackgroundUrl?.trim().orEmpty()
        val key = when {
            url.isNotEmpty() -> "url:$url"
            else -> "res:$fallbackRes"
        }

        // Skip reloading when the same source is already displayed
        if (ivBg.tag == key && ivBg.drawable != null) return
        ivBg.tag = key

        if (url.isNotEmpty()) {
            Glide.with(activity)
                .load(url)
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(fallbackRes)
                        .error(fallbackRes)
                        .dontAnimate()
                        .transform(CenterCrop())
                )
                .into(ivBg)
        } else {
            Glide.with(activity).clear(ivBg)
            ivBg.setImageResource(fallbackRes)
        }
    }

    fun applyLogo(
        activity: Activity,
        ivLogo: ImageView?,
        fallbackRes: Int = R.drawable.uni_logo
    ) {
        if (ivLogo == null) return

        // This method has no tag check, so each call starts a new request, and into() replaces any
        // earlier request on the same view.
        val url = DataHolder.appLogoUrl
        if (!url.isNullOrEmpty()) {
            Glide.with(activity)
                .load(url)
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(fallbackRes)
                        .error(fallbackRes)
                        .dontAnimate()
                )
                .into(ivLogo)
        } else {
            ivLogo.setImageResource(fallbackRes)
        }
    }

    fun applyAppName(
        tvName: TextView?,
        fallback: String = "UNITV PREMIUM"
    ) {
        if (tvName == null) return
        // Blank names count as missing, so "  " shows the fallback text.
        tvName.text = DataHolder.appName?.takeIf { it.isNotBlank() } ?: fallback
    }
}
