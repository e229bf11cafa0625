package dns

import app.routing.RoutingConfigStore
import com.talvirel.unimobile.dns.DnsParseException
import dnsconfig.DnsConfig
import logging.logDebugWithMetadata
import logging.logWarningWithMetadata
import packet.PacketAction
import packet.PacketResult

/**
 * Looks at each packet the TUN hands the tunnel. DNS queries (IPv4/UDP to port 53) for an
 * encrypted-DNS host to block are answered NXDOMAIN; queries for a split-DNS name are sent to the
 * split-DNS server; a malformed query is dropped; every other packet passes through unchanged.
 *
 * Split DNS (routing settings): with split_dns_enabled, the names under split_dns_custom_domains
 * (or, with split_dns_mode "server", under the domain rules of `reloadDomainFilter`) are resolved by
 * the custom DNS server (custom_dns1, else custom_dns2), or by the tunnel's DNS server when none is
 * set. Encrypted-DNS blocking: the hosts in block_encrypted_dns_hosts are blocked unless
 * block_encrypted_dns_override is false.
 */
class DnsEngine(
    private val core: DnsEngineCore,
    private val state: DnsEngineState,
    private val dnsConfig: DnsConfig,
    private val routingStore: RoutingConfigStore,
) {

    fun processPacket(packet: ByteArray): PacketResult {
        val query = try {
            core.readQuery(packet) ?: return PASS
        } catch (e: DnsParseException) {
            logWarningWithMetadata("Dropping malformed DNS query", mapOf("error" to e.message))
            return PacketResult(PacketAction.DROP)
        }
        val cfg = routingStore.configuration
        if (cfg.blockEncryptedDnsOverride != false && matches(query.name, cfg.blockEncryptedDnsHosts)) {
            logDebugWithMetadata("Blocked encrypted DNS host", mapOf("name" to query.name))
            return PacketResult(PacketAction.MODIFIED, core.blockedAnswer(packet, query))
        }
        if (cfg.splitDnsEnabled) {
            val domains = if (cfg.splitDnsMode == "server") dnsConfig.domainRules else cfg.splitDnsCustomDomains
            if (matches(query.name, domains)) {
                val target = listOf(cfg.customDns1, cfg.customDns2, state.host).firstOrNull { DnsEngineCore.ipv4(it) != null }
                    ?: return PASS
                val targetIp = DnsEngineCore.ipv4(target)!!
                val targetPort = if (target == state.host) state.port else DnsEngineCore.DNS_PORT
                if (targetIp.contentEquals(query.dstIp) && targetPort == query.dstPort) return PASS
                state.remember(query.srcPort, query.id, DnsEngineState.Redirect(query.dstIp, query.dstPort, targetIp, targetPort))
                core.setDestination(packet, targetIp, targetPort)
                logDebugWithMetadata("Split DNS query sent to its server", mapOf("name" to query.name, "server" to target))
                // The packet handed in now goes to the split-DNS server.
                return PASS
            }
        }
        return PASS
    }

    /**
     * Gives an answer coming back from the split-DNS server the address its query was sent to.
     * Returns whether [packet] was such an answer.
     */
    fun restoreReply(packet: ByteArray): Boolean {
        val udp = core.udpOffset(packet) ?: return false
        if (packet.size < udp + 10) return false
        val clientPort = ((packet[udp + 2].toInt() and 0xff) shl 8) or (packet[udp + 3].toInt() and 0xff)
        val id = ((packet[udp + 8].toInt() and 0xff) shl 8) or (packet[udp + 9].toInt() and 0xff)
        val sourcePort = ((packet[udp].toInt() and 0xff) shl 8) or (packet[udp + 1].toInt() and 0xff)
        val redirect = state.take(clientPort, id) ?: return false
        if (sourcePort != redirect.targetPort || !packet.copyOfRange(12, 16).contentEquals(redirect.target)) {
            state.remember(clientPort, id, redirect)
            return false
        }
        core.setSource(packet, redirect.ip, redirect.port)
        return true
    }

    /** [name] is one of [domains] or below one; a leading "*." or "." on a domain is ignored. */
    private fun matches(name: String, domains: List<*>): Boolean = domains.any { entry ->
        val domain = entry.toString().trim().lowercase().removePrefix("*.").removePrefix(".").removeSuffix(".")
        domain.isNotEmpty() && (name == domain || name.endsWith(".$domain"))
    }

    private companion object {
        val PASS = PacketResult(PacketAction.PASSTHROUGH)
    }
}
