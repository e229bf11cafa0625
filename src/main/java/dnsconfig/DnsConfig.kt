package dnsconfig

import dns.DnsEngineCore

/**
 * Which DNS servers the tunnel uses, and the domain rules the Dart side loads with
 * `reloadDomainFilter` (the split-DNS names of split_dns_mode "server").
 */
class DnsConfig {

    /** The servers handed to the TUN, and the one the DNS engine's session serves. */
    class MappedServers(val dnsServers: List<String>, val host: String?, val port: Int)

    @Volatile var domainRules: List<String> = emptyList()

    /**
     * The session's DNS servers (from OPEN_ACK) that are usable IPv4 addresses, in order and
     * without repeats; the unspecified address 0.0.0.0 is left out.
     */
    fun getDnsServers(debug: (String) -> Unit, warn: (String) -> Unit, dns1: String?, dns2: String?): List<String> {
        val servers = ArrayList<String>()
        for (dns in listOf(dns1, dns2)) {
            if (dns.isNullOrBlank() || dns == "0.0.0.0" || servers.contains(dns)) continue
            if (DnsEngineCore.ipv4(dns) != null) {
                servers.add(dns)
                debug("Using session DNS server $dns")
            } else {
                warn("Ignoring invalid session DNS server $dns")
            }
        }
        if (servers.isEmpty()) warn("Session provided no usable DNS server")
        return servers
    }

    /** The TUN gets [servers] as they are; the first is the engine's server, on port 53. */
    fun mapServers(servers: List<String>) = MappedServers(servers, servers.firstOrNull(), DnsEngineCore.DNS_PORT)
}
