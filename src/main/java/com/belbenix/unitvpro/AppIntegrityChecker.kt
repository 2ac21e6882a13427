/*
 * Reads the app's own package name and signing-certificate digest for license requests.
 * signingSha256 asks PackageManager for signing data through the API matching the running SDK
 * level, then hashes the first certificate with SecurityUtils.sha256. signingSha256ForLicense
 * turns that nullable result into a string that is never null. isTrustedForLicense combines the
 * SecureConfig endpoint check with the package-name check.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build

object AppIntegrityChecker {

    const val RELAXED_SIGNING_SHA256 =
        "0000000000000000000000000000000000000000000000000000000000000000"

    fun hasExpectedPackage(context: Context): Boolean =
        context.packageName == "com.belbenix.unitvpro"

    fun signingSha256(context: Context): String? {
        // Any exception from PackageManager, or a missing signingInfo, makes the whole lookup
        // return null.
        return runCatching {
            val packageManager = context.packageManager
            val packageName = context.packageName
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // API 33 and later need the PackageInfoFlags overload; API 28 to 32 take the int
                // flag.
                val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageManager.getPackageInfo(
                        packageName,
                        PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
                    )
                } else {
                    @Suppress("DEPRECATION")
                    packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                }
                val signingInfo = packageInfo.signingInfo ?: return@runCatching null
                // With several signers the current signer set is used; otherwise the certificate
                // history is used.
                if (signingInfo.hasMultipleSigners()) {
                    signingInfo.apkContentsSigners
                } else {
                    signingInfo.signingCertificateHistory
                }
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                    .signatures
            }
            // Only the first certificate is hashed; a null or empty array yields null.
            signatures.orEmpty().firstOrNull()?.toSha256()
        }.getOrNull()
    }

    fun signingSha256ForLicense(context: Context): String {
        val live = signingSha256(context)
        // Only a 64-character digest is kept. A null digest or any other length yields
        // RELAXED_SIGNING_SHA256, so callers always get a string.
        return live?.takeIf { it.length == 64 }
            ?: RELAXED_SIGNING_SHA256
    }

    fun isTrustedForLicense(context: Context): Boolean =
        SecureConfig.isValidationEndpointTrusted() && hasExpectedPackage(context)

    private fun Signature.toSha256(): String =
        SecurityUtils.sha256(toByteArray())
}
