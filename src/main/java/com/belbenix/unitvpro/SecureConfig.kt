/*
 * Supplies the validation host, URL and request secret, each kept as hex fragments that are joined
 * and XOR-decoded on every call, plus a fixed algorithm name and version.
 * isValidationEndpointTrusted ties these together: it hashes the package name, decoded host,
 * decoded URL and algorithm name with SecurityUtils.sha256 and compares each against a stored
 * SHA-256 hex in constant time. It then reads panel and token hex from PanelRuntimeConfig and
 * checks their shape. Nothing is cached, so each call decodes afresh.
 */
package com.belbenix.unitvpro

import java.util.Locale

object SecureConfig {
    /** Pacote esperado do app. */
    const val expectedPackageName = "com.belbenix.unitvpro"
    private const val EXPECTED_PACKAGE_SHA256 = "66a62051081bcdda31c54dbbe94888a70a3868ab601184eb302fa5e3c1090359"
    // Host, URL e segredo ofuscados em partes XOR.
    private val xorKey = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)

    private const val hostPart0 = "735a"
    private const val hostPart1 = "d63dc92e"
    private const val hostPart2 = "e2"
    private const val hostPart3 = "4c7249"
    private const val hostPart4 = "8c2f"
    private const val hostPart5 = "8e"
    private const val hostPart6 = "3bf4"

    private const val urlPart0 = "7f4fd6"
    private const val urlPart1 = "2c"
    private const val urlPart2 = "9475"
    private const val urlPart3 = "be07735a"
    private const val urlPart4 = "d63d"
    private const val urlPart5 = "c9"
    private const val urlPart6 = "2ee24c"
    private const val urlPart7 = "7249"
    private const val urlPart8 = "8c2f8e3b"
    private const val urlPart9 = "f4"
    private const val urlPart10 = "0761"
    private const val urlPart11 = "5ace35"
    private const val urlPart12 = "832ee5"
    private const val urlPart13 = "4d"
    private const val urlPart14 = "394b"
    private const val urlPart15 = "ca2c"

    private const val secretPart0 = "4353c7"
    private const val secretPart1 = "1a92"
    private const val secretPart2 = "23fd77"
    private const val secretPart3 = "5b52"
    private const val secretPart4 = "c13989"
    private const val secretPart5 = "3cf4"
    private const val secretPart6 = "6f764f"
    private const val secretPart7 = "c703"
    private const val secretPart8 = "d57f"
    private const val secretPart9 = "a31e"

    fun validationHost(): String {
        // Fragments are joined in numeric order; each pair of hex digits is one byte at a fixed
        // position, so reordering them changes the result.
        return xorDecode(
            hostPart0 + hostPart1 + hostPart2 + hostPart3 + hostPart4 + hostPart5 + hostPart6
        )
    }

    fun validationUrl(): String {
        return xorDecode(
            urlPart0 + urlPart1 + urlPart2 + urlPart3 + urlPart4 + urlPart5 +
                urlPart6 + urlPart7 + urlPart8 + urlPart9 + urlPart10 + urlPart11 +
                urlPart12 + urlPart13 + urlPart14 + urlPart15
        )
    }
    private const val extraPart0 = "ef7a11077e02"
    private const val extraPart1 = "eee693374899c391"
    private const val extraPart2 = "7acc045cd1"
    private const val CROSS_BIND_SHA256 = "87bb49c0fc90539e4690670c15925f86fb34812c1f32644c3728a7f84323fd96"
    private const val EXPECTED_HOST_SHA256 = "a9a6a68423197f0e065f9ca6625deb1f09a838d15e50b6794b2d7f046002cd43"
    private const val EXPECTED_URL_SHA256 = "f9f03137012d0fc261c1a950c72bf0ea2c2a9efe3c3d85e4ad90a6a4f3331c39"
    private const val EXPECTED_ALGORITHM_SHA256 = "a35b37ae3c582fd38650a183b726b0679614f846aef36d92e3f6eb522a3d874f"

    // Hashes SHA-256 esperados dos dados do painel.
    private const val EXPECTED_PANEL_HEX_SHA256 = "dc6d40a63afe9b6444843ea464c9c8ddb4a46a6a6988e21c55c07e8967fa7162"
    private const val EXPECTED_PANEL_HOST_SHA256 = "a19e84299d17b68ab1a626e6454f1b4a3f4f40f3a9b31b784de4a9fc1ac23749"
    private const val EXPECTED_TOKEN_HEX_SHA256 = "a6440327dc43748505dde80e69b6c60a10ac93d611677c468b3f1586d1dcf635"
    /**
     * Same scheme as the host and URL, built from ten fragments.
     */
    fun requestSecretV2(): String {
        return xorDecode(
            secretPart0 + secretPart1 + secretPart2 + secretPart3 + secretPart4 +
                secretPart5 + secretPart6 + secretPart7 + secretPart8 + secretPart9
        )
    }

    fun algorithm(): String {
        // Name of a JCA Mac algorithm; it is also hashed during validation, so changing it
        // requires updating EXPECTED_ALGORITHM_SHA256.
        return "HmacSHA256"
    }

    fun version(): String {
        return "1"
    }

    /**
     * Confere por SHA-256 o pacote, o host, a URL e o algoritmo de validação,
     * e valida o formato da URL do painel e do token.
     * Alterar uma string desses dados quebra o SHA-256 e a verificação falha.
     * Para trocar dados legítimos, regenere os hashes.
     *
     * Obs.: isso protege/barra reuso simples, não é criptografia inviolável.
     */
    fun isValidationEndpointTrusted(): Boolean {
        val host = validationHost()
        val url = validationUrl()

        val packageHash = SecurityUtils.sha256(expectedPackageName)
        // Checks run in sequence and the first mismatch returns false, so the later checks never
        // run.
        if (!SecurityUtils.constantTimeEquals(packageHash, EXPECTED_PACKAGE_SHA256)) return false

        val hostHash = SecurityUtils.sha256(host)
        if (!SecurityUtils.constantTimeEquals(hostHash, EXPECTED_HOST_SHA256)) return false

        val urlHash = SecurityUtils.sha256(url)
        if (!SecurityUtils.constantTimeEquals(urlHash, EXPECTED_URL_SHA256)) return false

        val algoHash = SecurityUtils.sha256(algorithm())
        if (!SecurityUtils.constantTimeEquals(algoHash, EXPECTED_ALGORITHM_SHA256)) return false

        // runCatching turns any failure reading the app instance into null, and that null is what
        // PanelRuntimeConfig then receives.
        val context = runCatching { UnitVApp.instance.applicationContext }.getOrNull()
        val panelHex = PanelRuntimeConfig.rawPanelHex(context)
        val tokenHex = PanelRuntimeConfig.rawTokenHex(context)

        val panelUrl = hexToString(panelHex).trim()
        val panelHost = extractHost(panelUrl)
        if (panelUrl.isBlank()) return false
        // The panel URL may use either scheme, and its host must contain a dot, so a URL whose
        // host is localhost fails.
        if (!panelUrl.startsWith("https://") && !panelUrl.startsWith("http://")) return false
        if (panelHost.isBlank() || !panelHost.contains(".")) return false

        // Length is counted on the raw hex text: 15 characters fail and 16 pass.
        if (tokenHex.isBlank() || tokenHex.length < 16) return false

        // A URL de validação deve ser HTTPS e conter o host.
        if (!url.startsWith("https://")) return false
        // A plain substring test, so the host may appear anywhere in the URL.
        if (!url.contains(host)) return false

        return true
    }

    private fun xorDecode(hex: String): String {
        val enc = ByteArray(hex.length / 2)
        for (i in 0 until hex.length step 2) {
            enc[i / 2] = hex.substring(i, i + 2).toInt(16).toByte()
        }
        val dec = ByteArray(enc.size)
        for (i in enc.indices) {
            // The key index wraps with i % xorKey.size, so with eight key bytes, byte 8 reuses key
            // byte 0; the result is read as UTF-8.
            val keyByte = xorKey[i % xorKey.size].toInt()
            dec[i] = (enc[i].toInt() xor keyByte).toByte()
        }
        return String(dec, Charsets.UTF_8)
    }

    private fun hexToString(hex: String): String {
        // Ignora caracteres que não são hex (espaços, pontos ou quebras de linha).
        val clean = hex.filter { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
        val output = StringBuilder(clean.length / 2)
        var i = 0
        // Each pair of digits becomes one char directly, so "4142" gives "AB"; an odd leftover
        // digit is dropped.
        while (i < clean.length - 1) {
            output.append(clean.substring(i, i + 2).toInt(16).toChar())
            i += 2
        }
        return output.toString()
    }


    private fun extractHost(url: String): String {
        var value = url.trim().trimEnd('/')
        value = value.substringAfter("://").substringBefore("/").substringBefore(":")
        return value.removePrefix("www.").lowercase(Locale.ROOT)
    }
}
