package com.belbenix.unitvpro

/**
 * A DNS choice of the VPN modal; the name identifies it. DEFAULT has no servers of its own, so the
 * app's server list is left alone and DnsVpnService uses its fallback resolvers.
 */
data class DnsVpnProfile(val name: String, val dns1: String, val dns2: String) {
    companion object {
        val DEFAULT = DnsVpnProfile("Padrão", "", "")
        val CLOUDFLARE = DnsVpnProfile("Cloudflare", "1.1.1.1", "1.0.0.1")
        val OPENDNS = DnsVpnProfile("OpenDNS", "208.67.222.222", "208.67.220.220")

        // Same order as the modal's profile buttons.
        val ALL = listOf(DEFAULT, CLOUDFLARE, OPENDNS)
    }
}
