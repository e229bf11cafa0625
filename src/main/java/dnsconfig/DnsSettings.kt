package dnsconfig

import app.routing.RoutingConfigStore
import app.routing.RoutingConfiguration
import dns.DnsEngine
import dns.DnsRoutes
import packet.PacketResult

/**
 * The settings the connection reads: the routing configuration, the IP filter's routing table,
 * and the DNS engine that sees every packet of the TUN.
 */
class DnsSettings(
    private val routingStore: RoutingConfigStore,
    private val routes: DnsRoutes,
    private val engine: DnsEngine,
) {
    val configuration: RoutingConfiguration
        get() = routingStore.configuration

    val routingTable: Map<String, List<String>>
        get() = routes.routingTable

    /** The tunnel carries IPv4 only: its addresses, routes and DNS servers are IPv4. */
    val ipv6Enabled: Boolean
        get() = false

    fun processPacket(packet: ByteArray): PacketResult = engine.processPacket(packet)

    fun restoreReply(packet: ByteArray): Boolean = engine.restoreReply(packet)
}
