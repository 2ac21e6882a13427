/*
 * Reads a hex-encoded panel URL and API token from the bundled data.json asset, decodes them to
 * text and keeps both the raw hex and the decoded values in volatile caches. panelUrl and apiToken
 * first call rawPanelHex or rawTokenHex, which re-read the asset on every call that has a context
 * and refresh both caches under the object lock. Without a context, the raw getters only return
 * the last cached hex or the fallback constant. reload clears all four caches and fills them again
 * from the asset. Reads are unlocked and writes take the lock.
 */
package com.belbenix.unitvpro

import android.content.Context
import org.json.JSONObject

object PanelRuntimeConfig {
    private const val ASSET_FILE = "data.json"

    @Volatile private var cachedPanelUrl: String? = null
    @Volatile private var cachedToken: String? = null
    @Volatile private var cachedPanelHex: String? = null
    @Volatile private var cachedTokenHex: String? = null

    // Fallbacks em hex, usados quando o data.json não fornece um valor válido.
    private const val FALLBACK_PANEL_HEX = ""

    private const val FALLBACK_TOKEN_HEX = "54484546554c4c5f46495845445f4150505f544f4b454e5f32303236"

    fun panelUrl(context: Context): String {
        val raw = rawPanelHex(context)
        val decoded = normalizePanelUrl(decodeHex(raw))
        // The cached value is returned only when it equals the freshly decoded string, so the
        // result is the same either way, and the asset is still read on every call.
        cachedPanelUrl?.takeIf { it.isNotBlank() && cachedPanelUrl == decoded }?.let { return it }
        synchronized(this) {
            cachedPanelUrl = decoded
        }
        return decoded
    }

    fun apiToken(context: Context): String {
        val raw = rawTokenHex(context)
        val decoded = decodeHex(raw).trim()
        cachedToken?.takeIf { it.isNotBlank() && cachedToken == decoded }?.let { return it }
        synchronized(this) {
            cachedToken = decoded
        }
        return decoded
    }

    /**
     * Base address of the football data, read like the panel's from the hex key football_url_hex,
     * without a trailing "/". A missing or short value gives the fallback.
     */
    fun footballUrl(context: Context, fallback: String): String =
        decodeHex(readHexFromAsset(context, "football_url_hex", "")).trim().trimEnd('/').ifBlank { fallback }

    fun rawPanelHex(context: Context? = null): String {
        // No context means no asset access, so this returns the hex stored by an earlier call with
        // a context, or the fallback constant if there was none.
        if (context == null) return cachedPanelHex ?: FALLBACK_PANEL_HEX
        val raw = readHexFromAsset(context, "panel_url_hex", FALLBACK_PANEL_HEX)
        cachedPanelHex?.takeIf { it.isNotBlank() && cachedPanelHex == raw }?.let { return it }
        synchronized(this) {
            cachedPanelHex = raw
            cachedPanelUrl = normalizePanelUrl(decodeHex(raw))
        }
        return raw
    }

    fun rawTokenHex(context: Context? = null): String {
        if (context == null) return cachedTokenHex ?: FALLBACK_TOKEN_HEX
        val raw = readHexFromAsset(context, "api_token_hex", FALLBACK_TOKEN_HEX)
        cachedTokenHex?.takeIf { it.isNotBlank() && cachedTokenHex == raw }?.let { return it }
        synchronized(this) {
            cachedTokenHex = raw
            cachedToken = decodeHex(raw).trim()
        }
        return raw
    }

    fun reload(context: Context) {
        synchronized(this) {
            cachedPanelUrl = null
            cachedToken = null
            cachedPanelHex = null
            cachedTokenHex = null
            // Locks in Kotlin on the JVM are reentrant, so the getters' own synchronized blocks do
            // not deadlock inside this one.
            rawPanelHex(context)
            rawTokenHex(context)
        }
    }

    /**
     * Opens and parses the whole asset on each call. It keeps only hex digits, in either case, and
     * falls back when the result has fewer than 16 of them or when any exception occurs, such as a
     * missing file or bad JSON.
     */
    private fun readHexFromAsset(context: Context, key: String, fallback: String): String {
        return try {
            val json = context.applicationContext.assets.open(ASSET_FILE).bufferedReader().use { it.readText() }
            val obj = JSONObject(json)
            obj.optString(key, fallback)
                .trim()
                .ifBlank { fallback }
                .filter { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
                .let { if (it.length >= 16) it else fallback }
        } catch (_: Exception) {
            fallback
        }
    }

    /**
     * Each pair of hex digits becomes the character with that code after non-hex characters are
     * dropped, so "4X14" becomes "414" and then "A".
     */
    private fun decodeHex(value: String): String {
        // Um dígito final sem par é ignorado.
        return value.filter { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
            .chunked(2)
            .filter { it.length == 2 }
            .map { it.toInt(16).toChar() }
            .joinToString("")
    }

    private fun normalizePanelUrl(value: String): String {
        val clean = value.trim()
        // A blank decoded URL is replaced by the decoded fallback constant, which also gets a
        // trailing "/".
        if (clean.isBlank()) return decodeHex(FALLBACK_PANEL_HEX).trim().let { if (it.endsWith("/")) it else "$it/" }
        return if (clean.endsWith("/")) clean else "$clean/"
    }
}
