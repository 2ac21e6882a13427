/*
 * Keeps a signed record of a license activation in private shared preferences and later checks
 * that record against the running app. save cleans the host, hashes the license key and picks a
 * signer digest. It then stores these with a timestamp and a SHA-256 signature over all of them
 * plus a built-in secret. isValid, isRuntimeStateValid and buildRuntimeProof each load the record
 * through readState and run State.isValidFor. Blank host or key input to save clears the stored
 * record instead of writing one.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import java.net.URI
import java.security.MessageDigest
import java.util.Locale

object LicenseGate {
    private const val PREF = "license_runtime_gate"
    private const val KEY_HOST = "host"
    private const val KEY_LICENSE_HASH = "license_hash"
    private const val KEY_PACKAGE = "pkg"
    private const val KEY_SIGNING = "signing"
    private const val KEY_SIG = "sig"
    private const val KEY_TS = "ts"

    /**
     * TTL_MS is seven days. GRACE_TTL_MS is thirty days and applies whenever a caller passes
     * allowExpired.
     */
    private const val TTL_MS = 7L * 24L * 60L * 60L * 1000L
    private const val GRACE_TTL_MS = 30L * 24L * 60L * 60L * 1000L
    private val secretPart1 = "VGhFRnVsbA=="
    private val secretPart2 = "X0ueM6Bgn3YOBBXd"
    private val secretPart3 = "XzIwMjY="
    private const val RELAXED_SIGNING = "0000000000000000000000000000000000000000000000000000000000000000"

    /**
     * Returns the result of a synchronous commit. False means either a blank host or key, after
     * the store has been cleared, or a failed write.
     */
    fun save(context: Context, licenseKey: String, host: String, packageName: String, signingSha256: String): Boolean {
        val cleanHost = normalizeHost(host)
        val cleanLicense = licenseKey.trim()
        if (cleanHost.isBlank() || cleanLicense.isBlank()) {
            clear(context)
            return false
        }

        val cleanPackage = packageName.ifBlank { context.packageName }
        // Fallback order: the caller's digest if it is exactly 64 characters, then the installed
        // app's digest, then RELAXED_SIGNING.
        val cleanSigning = signingSha256
            .takeIf { it.length == 64 }
            ?: currentSigningSha256(context).takeIf { it.length == 64 }
            ?: RELAXED_SIGNING
        // Only the SHA-256 of the trimmed key is stored, so later checks must hash a candidate key
        // before comparing.
        val licenseHash = sha256(cleanLicense)
        val ts = System.currentTimeMillis()
        val sig = sign(cleanHost, licenseHash, cleanPackage, cleanSigning, ts)
        return context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_HOST, cleanHost)
            .putString(KEY_LICENSE_HASH, licenseHash)
            .putString(KEY_PACKAGE, cleanPackage)
            .putString(KEY_SIGNING, cleanSigning)
            .putString(KEY_SIG, sig)
            .putLong(KEY_TS, ts)
            .commit()
    }

    /**
     * Binds the record to the running package and its own signer digest. It discards the Boolean
     * from save.
     */
    fun markValidated(context: Context, host: String, purchaseKey: String) {
        save(context, purchaseKey, host, context.packageName, currentSigningSha256(context))
    }

    fun clear(context: Context) {
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().commit()
    }

    /**
     * Uses the thirty-day window and skips the key check. A null or blank host also skips host
     * matching.
     */
    fun isRuntimeStateValid(context: Context, host: String? = null): Boolean {
        val state = readState(context) ?: return false
        return state.isValidFor(context, normalizeHost(host), null, allowExpired = true)
    }

    /**
     * Returns false before reading storage unless SecureConfig accepts the validation endpoint.
     * The host is taken from AppRequestSigner rather than from the caller. A null or blank key
     * skips the key check.
     */
    fun isValid(context: Context, licenseKey: String? = DataHolder.purchaseKey, allowExpired: Boolean = false): Boolean {
        if (!SecureConfig.isValidationEndpointTrusted()) return false
        val state = readState(context) ?: return false
        val hostForRequest = AppRequestSigner.panelHostForLicense(context)
        val keyForRequest = licenseKey?.trim().orEmpty()
        return state.isValidFor(context, hostForRequest, keyForRequest, allowExpired)
    }

    /**
     * Returns an empty string when no valid record exists. Otherwise it returns a recomputed
     * signature, which equals the stored sig because isValidFor has just confirmed that match.
     */
    fun buildRuntimeProof(context: Context): String {
        val state = readState(context) ?: return ""
        if (!state.isValidFor(context, state.host, null, allowExpired = true)) return ""
        return sign(state.host, state.licenseHash, state.pkg, state.signing, state.ts)
    }

    /**
     * Missing keys read back as empty strings or 0. Only a blank host yields null; other gaps are
     * left for isValidFor to reject.
     */
    private fun readState(context: Context): State? {
        val prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val state = State(
            host = prefs.getString(KEY_HOST, "").orEmpty(),
            licenseHash = prefs.getString(KEY_LICENSE_HASH, "").orEmpty(),
            pkg = prefs.getString(KEY_PACKAGE, "").orEmpty(),
            signing = prefs.getString(KEY_SIGNING, "").orEmpty(),
            sig = prefs.getString(KEY_SIG, "").orEmpty(),
            ts = prefs.getLong(KEY_TS, 0L)
        )
        return if (state.host.isBlank()) null else state
    }

    private data class State(
        val host: String,
        val licenseHash: String,
        val pkg: String,
        val signing: String,
        val sig: String,
        val ts: Long
    ) {
        /**
         * Worked example: a record saved ten days ago has an age above the seven-day TTL and
         * fails, unless allowExpired raises the limit to thirty days. A negative age, where the
         * clock is now earlier than ts, also fails.
         */
        fun isValidFor(context: Context, requestedHost: String?, requestedKey: String?, allowExpired: Boolean): Boolean {
            if (host.isBlank() || licenseHash.isBlank() || pkg.isBlank() || signing.isBlank() || sig.isBlank() || ts <= 0L) return false
            val age = System.currentTimeMillis() - ts
            val maxAge = if (allowExpired) GRACE_TTL_MS else TTL_MS
            if (age < 0L || age > maxAge) return false
            if (pkg != context.packageName) return false

            val currentSigning = currentSigningSha256(context)
            // The signer comparison is skipped when the current digest is blank or when either
            // side equals RELAXED_SIGNING. Otherwise the two digests are compared ignoring case.
            if (currentSigning.isNotBlank() && currentSigning != RELAXED_SIGNING && signing != RELAXED_SIGNING && !currentSigning.equals(signing, ignoreCase = true)) return false

            val normalizedRequestedHost = normalizeHost(requestedHost)
            if (normalizedRequestedHost.isNotBlank() && !sameRootDomain(host, normalizedRequestedHost)) return false
            val normalizedRequestedKey = requestedKey?.trim().orEmpty()
            if (normalizedRequestedKey.isNotBlank() && !constantTimeEquals(licenseHash, sha256(normalizedRequestedKey))) return false

            // The signature is checked last. All five stored fields feed it, so an edit to any of
            // them makes the comparison fail.
            val expected = sign(host, licenseHash, pkg, signing, ts)
            return constantTimeEquals(expected, sig)
        }
    }

    private fun normalizeHost(value: String?): String {
        val raw = value.orEmpty().trim().trimEnd('/').lowercase(Locale.US)
        if (raw.isBlank()) return ""

        return try {
            val candidate = if (raw.contains("://")) raw else "https://$raw"
            val host = URI(candidate).host?.trim()?.lowercase(Locale.US).orEmpty()
            host.removePrefix("www.")
        } catch (_: Exception) {
            // Unparseable input: strip "www.", any path and any port from the raw value.
            raw.removePrefix("www.").substringBefore('/').substringBefore(':')
        }
    }

    /**
     * Hosts match only when baseDomainForLock gives the same non-blank value for both. Blank on
     * both sides counts as a mismatch.
     */
    private fun sameRootDomain(firstHost: String, secondHost: String): Boolean {
        val first = AppRequestSigner.baseDomainForLock(firstHost)
        val second = AppRequestSigner.baseDomainForLock(secondHost)
        return first.isNotBlank() && first == second
    }

    /**
     * Fields are joined with "|" in a fixed order and the secret is appended. Changing the order,
     * the separator or the secret invalidates every stored record.
     */
    private fun sign(host: String, licenseHash: String, pkg: String, signing: String, ts: Long): String {
        val body = listOf(host, licenseHash, pkg, signing, ts.toString()).joinToString("|")
        return sha256("$body${secret()}")
    }

    private fun secret(): String {
        return try {
            // The secret is assembled from Base64-encoded parts; the plain value is used only if decoding fails.
            String(Base64.decode(secretPart1, Base64.DEFAULT), Charsets.UTF_8) +
                String(Base64.decode(secretPart2, Base64.DEFAULT), Charsets.UTF_8) +
                String(Base64.decode(secretPart3, Base64.DEFAULT), Charsets.UTF_8)
        } catch (_: Throwable) {
            "ThEFull_" + "LicenseGate_2026"
        }
    }

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving 64 characters. That length matches
        // the check in save.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Hashes the certificate bytes of the first signer. API 28 and above reads signingInfo; older
     * versions read the deprecated signatures field. Null bytes or any exception yield a string
     * equal to RELAXED_SIGNING, which makes isValidFor skip the signer comparison.
     */
    private fun currentSigningSha256(context: Context): String {
        return try {
            val pm = context.packageManager
            val bytes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pkg = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                pkg.signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()
            } else {
                @Suppress("DEPRECATION")
                val pkg = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                pkg.signatures?.firstOrNull()?.toByteArray()
            }
            if (bytes == null) "0000000000000000000000000000000000000000000000000000000000000000" else sha256(bytes)
        } catch (_: Exception) {
            "0000000000000000000000000000000000000000000000000000000000000000"
        }
    }

    private fun sha256(value: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value)
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Returns early on a length mismatch. Otherwise it ORs the XOR of every character pair, so the
     * loop's time does not depend on where the first difference lies.
     */
    private fun constantTimeEquals(a: String, b: String): Boolean {
        if (a.length != b.length) return false
        var result = 0
        for (i in a.indices) {
            result = result or (a[i].code xor b[i].code)
        }
        return result == 0
    }
}
