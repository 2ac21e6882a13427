/*
 * Decides whether a license key is accepted and answers through a Boolean callback that always
 * runs on the main thread. validate tries the blank-key, LicenseGate and host checks first, then
 * calls validateSimple, and only a retryable refusal leads to exactly one validateSigned call.
 * Both request builders share executeLicenseValidationRequest, which sorts each OkHttp reply into
 * a LicenseValidationResult; validate then either stores the key via saveAccepted, keeps the
 * cached state, or clears LicenseGate.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * SecureLicenseClient
 *
 * Sends the user's license key to the license validation server.
 *
 * Flow:
 *   1. Fast path: if LicenseGate has valid cache → return true immediately (no network).
 *   2. Network: POST to the validation URL, first in the simple form, then signed
 *      when the server rejects the simple form.
 *   3. Validate JSON response.
 *   4. On network failure: fall back to LicenseGate offline cache so users
 *      are not locked out when the endpoint is unreachable.
 *
 * A transport failure is reported to the caller, but no persistent local
 * authorization token is created from it. Persistent acceptance requires the
 * server-side response fields checked below.
 */
object SecureLicenseClient {

    /**
     * Every Boolean answer is posted through this handler, so callers get results on the main
     * thread even though OkHttp callbacks run on its worker threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One shared client serves both the simple and signed calls; a connect or read timeout ends in
     * onFailure and is therefore classed as temporary.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Invokes callback exactly once per call, always through dispatch, on the early returns as
     * well as on every network outcome.
     */
    fun validate(context: Context, licenseKey: String?, callback: (Boolean) -> Unit) {
        val appContext = context.applicationContext
        // Null and whitespace-only keys both end up blank and are refused without a cache or
        // network check; " ABC " and "ABC" are treated as the same key.
        val normalizedKey = licenseKey?.trim().orEmpty()

        if (normalizedKey.isBlank()) {
            dispatch(callback, false)
            return
        }

        if (LicenseGate.isValid(appContext, normalizedKey)) {
            dispatch(callback, true)
            return
        }

        // With no host to send, no request is made and the answer is the LicenseGate check
        // repeated.
        val domain = AppRequestSigner.panelHostForLicense(appContext).trim()
        if (domain.isBlank()) {
            dispatch(callback, LicenseGate.isValid(appContext, normalizedKey))
            return
        }

        // Mais compatível primeiro: chamada simples, sem assinatura.
        validateSimple(normalizedKey, domain) { simpleResult ->
            when {
                // A server approval refreshes the cache with the host that was actually sent, so
                // the next call can take the no-network path.
                simpleResult.ok -> {
                    saveAccepted(appContext, normalizedKey, domain)
                    dispatch(callback, true)
                }

                // Temporary means an I/O failure, 408, 429 or any 5xx; the cached state is left
                // untouched rather than cleared.
                simpleResult.temporary -> {
                    // Falha temporária: usa o cache local.
                    dispatch(callback, LicenseGate.isValid(appContext, normalizedKey))
                }

                // Caso a API recuse o formato simples, tenta uma vez o formato assinado.
                simpleResult.shouldTrySigned -> validateSigned(appContext, normalizedKey, domain) { signedResult ->
                    when {
                        // The signed call is made with allowSignedRetry false, so its result never
                        // asks for another retry and only these three outcomes remain.
                        signedResult.ok -> {
                            saveAccepted(appContext, normalizedKey, domain)
                            dispatch(callback, true)
                        }

                        signedResult.temporary -> {
                            dispatch(callback, LicenseGate.isValid(appContext, normalizedKey))
                        }

                        else -> {
                            // A definite refusal of the signed form wipes the stored license, so
                            // the cached check for this key fails afterwards.
                            LicenseGate.clear(appContext)
                            dispatch(callback, false)
                        }
                    }
                }

                else -> {
                    // Reached when the simple call is neither approved, temporary nor retryable,
                    // for example a 2xx reply with status "expired" or a 404.
                    LicenseGate.clear(appContext)
                    dispatch(callback, false)
                }
            }
        }
    }

    /**
     * Sends the key and host under several field names each; allowSignedRetry true lets a refusal
     * be escalated to the signed form.
     */
    private fun validateSimple(
        licenseKey: String,
        domain: String,
        callback: (LicenseValidationResult) -> Unit
    ) {
        val formBody = FormBody.Builder(Charsets.UTF_8)
            .add("host", domain)
            .add("domain", domain)
            .add("panel_host", domain)
            .add("license_key", licenseKey)
            .add("key", licenseKey)
            .build()
        executeLicenseValidationRequest(formBody, allowSignedRetry = true, callback)
    }

    private fun validateSigned(
        appContext: Context,
        licenseKey: String,
        domain: String,
        callback: (LicenseValidationResult) -> Unit
    ) {
        // Whole seconds, truncated: 5123 ms becomes "5".
        val timestamp = (System.currentTimeMillis() / 1000L).toString()
        // A random UUID without its four hyphens, leaving 32 hex characters.
        val nonce = UUID.randomUUID().toString().replace("-", "")
        val signingSha256 = AppIntegrityChecker.signingSha256ForLicense(appContext)
        // Fields are joined with "|" in this fixed order; any change to order, separator or a
        // field value gives a different sig.
        val signatureBase = appContext.packageName + "|" + signingSha256 + "|" + domain + "|" + licenseKey + "|" +
            timestamp + "|" + nonce + "|" + SecureConfig.requestSecretV2()
        // The hash is 64 lowercase hex characters.
        val signature = SecurityUtils.sha256(signatureBase)

        val formBody = FormBody.Builder(Charsets.UTF_8)
            .add("host", domain)
            .add("domain", domain)
            .add("panel_host", domain)
            .add("license_key", licenseKey)
            .add("key", licenseKey)
            .add("package_name", appContext.packageName)
            .add("signing_sha256", signingSha256)
            .add("ts", timestamp)
            .add("timestamp", timestamp)
            .add("nonce", nonce)
            .add("sig", signature)
            .build()
        // allowSignedRetry false forces shouldTrySigned to false in every result, ending
        // escalation after this single attempt.
        executeLicenseValidationRequest(formBody, allowSignedRetry = false, callback)
    }

    private fun dispatch(callback: (Boolean) -> Unit, value: Boolean) {
        mainHandler.post { callback(value) }
    }

    /**
     * Carries the classified outcome back to validate; httpCode stays 0 when no HTTP response
     * arrived.
     */
    private data class LicenseValidationResult(
        val ok: Boolean = false,
        val temporary: Boolean = false,
        val shouldTrySigned: Boolean = false,
        val httpCode: Int = 0
    )

    private fun executeLicenseValidationRequest(
        formBody: FormBody,
        allowSignedRetry: Boolean,
        callback: (LicenseValidationResult) -> Unit
    ) {
        val request = Request.Builder()
            .url(SecureConfig.validationUrl())
            .post(formBody)
            .header("Accept", "application/json")
            .header("Cache-Control", "no-store")
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Any IOException, such as no connection or a timeout, is reported as temporary
                // with httpCode 0.
                callback(LicenseValidationResult(ok = false, temporary = true, shouldTrySigned = false, httpCode = 0))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { resp ->
                    val code = resp.code
                    // A body that cannot be read is treated as empty, which then fails JSON
                    // parsing below.
                    val body = runCatching { resp.body?.string().orEmpty() }.getOrDefault("")
                    // Computed before the success check but only used for non-2xx codes, since a
                    // 2xx code cannot be 408, 429 or 5xx.
                    val temporary = code >= 500 || code == 408 || code == 429
                    if (!resp.isSuccessful) {
                        // On the simple call a 403 asks for the signed retry, while a 404 is
                        // neither retryable nor temporary and leads to clearing.
                        val shouldTrySigned = allowSignedRetry && (code == 400 || code == 401 || code == 403 || code == 405 || code == 422)
                        callback(LicenseValidationResult(false, temporary, shouldTrySigned, code))
                        return
                    }

                    val json = runCatching { JSONObject(body) }.getOrNull()
                    if (json == null) {
                        // A 2xx reply that is not a JSON object is not temporary, and asks for the
                        // signed retry only when the request allows it.
                        callback(LicenseValidationResult(false, temporary = false, shouldTrySigned = allowSignedRetry, httpCode = code))
                        return
                    }

                    // Lowercased with Locale.ROOT, so "VALID" matches "valid" whatever the device
                    // locale.
                    val status = json.optString("status", "").trim().lowercase(Locale.ROOT)
                    val codeValue = json.optString("code", "").trim().lowercase(Locale.ROOT)
                    val message = json.optString("message", "").trim().lowercase(Locale.ROOT)

                    val approvedStatuses = setOf("ok", "success", "valid", "activated", "active", "liberado")
                    val approvedCodes = setOf("ok", "valid", "activated", "active", "domain_moved", "liberado")
                    // Message checks are substring matches; explicitReject only decides whether a
                    // non-approved reply may retry signed, never overriding approval.
                    val explicitReject = status in setOf("invalid", "blocked", "expired", "revoked", "inactive", "not_found", "denied") ||
                        codeValue in setOf("invalid", "blocked", "expired", "revoked", "inactive", "not_found", "denied", "key_not_found") ||
                        message.contains("invál") || message.contains("invalid") || message.contains("bloque") || message.contains("expir")

                    // Approval wins over rejection: {"status":"expired","success":true} is
                    // approved because the success flag alone is enough.
                    val approved = status in approvedStatuses ||
                        codeValue in approvedCodes ||
                        json.optBoolean("success", false) ||
                        json.optBoolean("valid", false) ||
                        json.optBoolean("authorized", false)

                    if (approved) {
                        callback(LicenseValidationResult(ok = true, temporary = false, shouldTrySigned = false, httpCode = code))
                        return
                    }

                    // For example {"status":"pending"} on the simple call asks for the signed
                    // form, while {"status":"blocked"} does not and ends in clearing.
                    callback(
                        LicenseValidationResult(
                            ok = false,
                            temporary = false,
                            shouldTrySigned = allowSignedRetry && !explicitReject,
                            httpCode = code
                        )
                    )
                }
            }
        })
    }

    /**
     * The cache entry binds the key to the host, package name and signing digest.
     */
    private fun saveAccepted(appContext: Context, licenseKey: String, domain: String) {
        val signingSha256 = AppIntegrityChecker.signingSha256ForLicense(appContext)
        LicenseGate.save(appContext, licenseKey, domain, appContext.packageName, signingSha256)
    }
}
