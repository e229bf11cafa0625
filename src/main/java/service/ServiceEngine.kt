package service

import dns.DnsEngineState
import dns.DnsRoutes
import dnsconfig.DnsConfig
import logging.logDebugWithMetadata

/**
 * Runs the DNS engine for the VPN service: loads the filters the Dart side passes
 * (`reloadIpFilter`, `reloadDomainFilter`), starts the engine's session once the TUN is up and
 * ends it.
 */
class ServiceEngine(
    private val routes: DnsRoutes,
    private val dnsConfig: DnsConfig,
    private val state: DnsEngineState,
) {

    /** `{"inclusive": [cidr...], "exclusive": [cidr...]}`; a missing list loads as empty. */
    fun reloadIpFilter(args: Any?) {
        val map = args as? Map<*, *> ?: throw IllegalArgumentException("IP filter rules must be a map")
        routes.reload(strings(map["inclusive"]), strings(map["exclusive"]))
        logDebugWithMetadata("IP filter reloaded", mapOf("inclusive" to routes.inclusive, "exclusive" to routes.exclusive))
    }

    /** `{"domains": [name...]}`. */
    fun reloadDomainFilter(args: Any?) {
        val map = args as? Map<*, *> ?: throw IllegalArgumentException("Domain filter rules must be a map")
        dnsConfig.domainRules = strings(map["domains"])
        logDebugWithMetadata("Domain filter reloaded", mapOf("domains" to dnsConfig.domainRules.size))
    }

    fun applySession(host: String?, port: Int, ipv6Enabled: Boolean) = state.applySession(host, port, ipv6Enabled)

    fun shutdown() = state.clear()

    private fun strings(value: Any?): List<String> = (value as? List<*> ?: emptyList<Any?>())
        .mapNotNull { it?.toString()?.trim() }
        .filter { it.isNotEmpty() }
}
