/*
 * Builds the fields of a license request and adds an HMAC-SHA256 signature to them. signedFields
 * checks the key, the SecureConfig endpoint and the package name. It then gathers the signing
 * digest, a timestamp in seconds, a nonce and the panel host. Last, it adds sig_v2, computed over
 * a pipe-joined canonical string. The host helpers reduce a URL to a bare host and then to its
 * root domain, so hosts can be compared by brand.
 */
package com.belbenix.unitvpro

import android.content.Context
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Locale

object AppRequestSigner {

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun signedFields(context: Context, licenseKey: String): Map<String, String>? {
        val normalizedKey = licenseKey.trim()
        // A blank key, an untrusted endpoint, a wrong package or an empty panel host all return
        // null rather than a partial map.
        if (normalizedKey.isEmpty()) return null

        if (!SecureConfig.isValidationEndpointTrusted()) return null
        if (!AppIntegrityChecker.hasExpectedPackage(context)) return null

        val signingSha256 = AppIntegrityChecker.signingSha256ForLicense(context)

        // Unix seconds; the same string is sent as both ts and timestamp and is also part of the
        // signed payload.
        val ts = (System.currentTimeMillis() / 1000L).toString()
        val nonce = SecurityUtils.nonce()
        val host = panelHostForLicense(context)
        if (host.isEmpty()) return null

        // linkedMapOf keeps insertion order, so fields come out in this order with sig_v2 added
        // last.
        val fields = linkedMapOf(
            "host" to host,
            "license_key" to normalizedKey,
            "package_name" to context.packageName,
            "signing_sha256" to signingSha256,
            "ts" to ts,
            "timestamp" to ts,
            "nonce" to nonce,
            "alg" to SecureConfig.algorithm(),
            "v" to SecureConfig.version()
        )
        // The secret signs package, digest, root domain, key hash, ts and nonce; alg and v travel
        // in the map but are not part of the payload.
        fields["sig_v2"] = SecurityUtils.hmacSha256(
            secret = SecureConfig.requestSecretV2(),
            payload = canonicalPayload(
                packageName = context.packageName,
                signingSha256 = signingSha256,
                host = host,
                licenseKey = normalizedKey,
                ts = ts,
                nonce = nonce
            )
        )
        return fields
    }

    private fun canonicalPayload(
        packageName: String,
        signingSha256: String,
        host: String,
        licenseKey: String,
        ts: String,
        nonce: String
    ): String {
        // Example: package p, digest ABC, host painel.example.com.br, key k, ts 100 and nonce n
        // give p|abc|example.com.br|sha256(k)|100|n.
        return listOf(
            packageName,
            signingSha256.lowercase(Locale.US),
            baseDomainForLock(host),
            SecurityUtils.sha256(licenseKey),
            ts,
            nonce
        ).joinToString("|")
    }

    /** Host da URL do painel configurada no app ([PanelRuntimeConfig.panelUrl]). */
    fun panelHostForLicense(context: Context): String =
        normalizeHostOnly(PanelRuntimeConfig.panelUrl(context))

    /**
     * Raiz da marca no DNS (ex.: painel.example), considerando sufixos de dois níveis
     * como com.br ou co.uk.
     */
    fun baseDomainForLock(hostValue: String): String {
        val host = normalizeHostOnly(hostValue)
        if (host.isEmpty()) return ""

        val parts = host.split('.').filter { it.isNotBlank() }
        // Hosts of one or two labels are already a root, for example localhost or example.com.
        if (parts.size <= 2) return parts.joinToString(".")

        val lastTwo = parts.takeLast(2).joinToString(".")
        val multiLevelTlds = setOf(
            "com.br", "net.br", "org.br", "app.br", "dev.br", "tv.br",
            "site.br", "adm.br", "blog.br", "srv.br",
            "co.uk", "org.uk", "net.uk",
            "com.au", "net.au",
            "com.ar", "com.mx", "com.tr",
            "co.jp", "com.cn"
        )
        // Example: shop.example.co.uk ends in the listed co.uk and gives example.co.uk;
        // a.b.example.com gives example.com. By this point parts.size is at least 3.
        return if (lastTwo in multiLevelTlds && parts.size >= 3) {
            parts.takeLast(3).joinToString(".")
        } else {
            lastTwo
        }
    }

    fun sameRootDomain(firstHost: String, secondHost: String): Boolean {
        val first = baseDomainForLock(firstHost)
        val second = baseDomainForLock(secondHost)
        // Two hosts that both reduce to an empty root are not treated as the same.
        return first.isNotEmpty() && first == second
    }

    private fun normalizeHostOnly(value: String): String {
        return value.trim()
            .lowercase(Locale.US)
            .substringAfter("://")
            .substringBefore("/")
            .substringBefore(":")
            .removePrefix("www.")
    }
}
