package app.vpn2

import app.vpn.VpnConfigBuilder
import dns.DnsRoutes
import dnsconfig.DnsConfig
import dnsconfig.DnsSettings
import org.koin.java.KoinJavaComponent
import service.ServiceEngine

// The controller's side of the DNS engine (the Koin singletons of vpn.config.FunctionDispatcher's
// module): the settings every TUN packet goes through, the tunnel's DNS servers, the engine's
// session and the IP filter's routes.

val VpnConnectionController.settings: DnsSettings
    get() = KoinJavaComponent.get(DnsSettings::class.java)

// The same settings, as the tunnel's bring-up calls them.
@JvmName("settingsOf")
fun VpnConnectionController.getSettings(): DnsSettings = settings

val VpnConnectionController.dnsOptimizer: DnsConfig
    get() = KoinJavaComponent.get(DnsConfig::class.java)

fun VpnConnectionController.getDnsServers(
    debug: (String) -> Unit,
    warn: (String) -> Unit,
    dns1: String?,
    dns2: String?,
    dnsOptimizer: DnsConfig,
): List<String> = dnsOptimizer.getDnsServers(debug, warn, dns1, dns2)

fun VpnConnectionController.mapServers(servers: List<String>): DnsConfig.MappedServers = dnsOptimizer.mapServers(servers)

fun VpnConnectionController.applySession(host: String?, port: Int, ipv6Enabled: Boolean) =
    KoinJavaComponent.get<ServiceEngine>(ServiceEngine::class.java).applySession(host, port, ipv6Enabled)

// The IP filter's rules (reloadIpFilter) as the tunnel's inclusive and exclusive routes.
fun VpnConnectionController.applyIpFilterRules(builder: VpnConfigBuilder) {
    val routes = KoinJavaComponent.get<DnsRoutes>(DnsRoutes::class.java)
    builder.setIpFilterInclusive(routes.inclusive)
    builder.setIpFilterExclusive(routes.exclusive)
}
