package app.vpn

import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.logDebugWithMetadata
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import logging.logWarning
import vpn.config.RouteInfo
import vpn.config.VpnConfig
import java.net.InetAddress

/**
 * The VPN interface manager of the running service: turns a VpnConfig into the service's TUN
 * interface and keeps the one interface that is up.
 */
class VpnConfigFactory(private val service: VpnService) {
    @JvmField val state = MutableStateFlow(ServerUnavailableCreator.IDLE)
    @JvmField @Volatile var vpnInterface: ParcelFileDescriptor? = null
    // The config of the interface that is up.
    @Volatile var activeConfig: VpnConfig? = null
        private set

    // The builder never excludes this app from its own tunnel, so its sockets need protect().
    val isAppDisallowed: Boolean = false

    // Builds and establishes the interface for the config; it replaces the one that was up.
    suspend fun install(config: VpnConfig): Result<ParcelFileDescriptor> = withContext(Dispatchers.IO) {
        state.value = ServerUnavailableCreator.CREATING
        try {
            if (!config.isValid()) {
                reset(this@VpnConfigFactory)
                return@withContext Result.failure(IllegalArgumentException("Invalid VPN configuration"))
            }
            val pfd = createBuilder(this@VpnConfigFactory, config).establish() ?: run {
                reset(this@VpnConfigFactory)
                return@withContext Result.failure(IOException("Failed to establish VPN interface - system denied"))
            }
            val old = vpnInterface
            vpnInterface = pfd
            activeConfig = config
            state.value = ServerUnavailableCreator.ACTIVE
            try {
                old?.close()
            } catch (e: Exception) {
                logWarning("Failed to close old interface after rotate", e)
            }
            logDebugWithMetadata("VPN interface established", mapOf("config" to config.summarize(), "interface_fd" to pfd.fd))
            Result.success(pfd)
        } catch (e: SecurityException) {
            reset(this@VpnConfigFactory)
            Result.failure(SecurityException("VPN permission required: " + e.message))
        } catch (e: Exception) {
            logWarning("Failed to establish VPN interface", e)
            reset(this@VpnConfigFactory)
            Result.failure(e)
        }
    }

    // Closes the interface, if one is up.
    fun close() {
        val pfd = vpnInterface
        vpnInterface = null
        activeConfig = null
        state.value = ServerUnavailableCreator.IDLE
        try {
            pfd?.close()
        } catch (e: Exception) {
            logWarning("Failed to close VPN interface", e)
        }
    }

    companion object {
        @JvmField val defaultRoutes: List<RouteInfo> = listOf(RouteInfo("0.0.0.0", 0, null, null))
        // Link-local, multicast and broadcast never go through the tunnel.
        @JvmField val defaultExcludedRoutes: List<RouteInfo> = listOf(
            RouteInfo("169.254.0.0", 16, null, null),
            RouteInfo("224.0.0.0", 4, null, null),
            RouteInfo("255.255.255.255", 32, null, null),
        )

        @JvmStatic fun builder(): VpnConfigBuilder = VpnConfigBuilder()

        // A failed establish leaves no interface behind.
        @JvmStatic fun reset(owner: VpnConfigFactory) {
            owner.state.value = ServerUnavailableCreator.IDLE
        }

        @JvmStatic fun createBuilder(owner: VpnConfigFactory, config: VpnConfig): VpnService.Builder {
            val builder = owner.service.Builder()
                .setSession("unimobile")
                // The TUN reader blocks in read() until a packet comes.
                .setBlocking(true)
                .setMtu(config.mtu)
                .addAddress(config.localIP, config.prefixLength)
            // The IP filter's inclusive rules are routed into the tunnel, its exclusive rules kept out.
            val included = config.routes.map { (it as RouteInfo).toCidr() } + config.ipFilterInclusiveRules.map { it as String }
            val excluded = (config.excludedRoutes ?: emptyList<Any>()).map { (it as RouteInfo).toCidr() } +
                config.ipFilterExclusiveRules.map { it as String }
            for (cidr in included) {
                val (network, prefix) = networkOf(cidr)
                builder.addRoute(network, prefix)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                for (cidr in excluded) {
                    val (network, prefix) = networkOf(cidr)
                    builder.excludeRoute(IpPrefix(InetAddress.getByName(network), prefix))
                }
            }
            for (dns in config.dnsServers) builder.addDnsServer(dns as String)
            return builder
        }

        // The address with its host bits cleared: the builder refuses a route that has any set.
        private fun networkOf(cidr: String): Pair<String, Int> {
            val destination = cidr.substringBefore('/')
            val prefixLength = cidr.substringAfter('/').toInt()
            val bytes = InetAddress.getByName(destination).address
            for (i in bytes.indices) {
                val keep = (prefixLength - i * 8).coerceIn(0, 8)
                bytes[i] = (bytes[i].toInt() and (0xFF shl (8 - keep))).toByte()
            }
            return InetAddress.getByAddress(bytes).hostAddress!! to prefixLength
        }
    }
}
