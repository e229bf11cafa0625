package vpn.bridge

import android.content.Intent
import app.vpn.config.DisconnectTask
import app.vpn.config.VpnConfigController
import com.talvirel.unimobile.vpn.MobileVpnService
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.java.KoinJavaComponent
import vpn.config.RouteInfo
import app.vpn.config.ServerListUpdateTask
import y2.LogFileManager

/** The bridge's connection methods: backend start, connect and disconnect, status and health. */
object ServerUnavailableCreator {

    suspend fun initializeBackend(handler: VpnChannelHandler, result: MethodChannel.Result) {
        result.success(handler.initializeBackend())
    }

    // Asks the VPN service to connect to the server with this id ({"server": id}); the way there
    // and its outcome come as state events.
    suspend fun connect(handler: VpnChannelHandler, args: Any?, result: MethodChannel.Result) {
        val serverId = (args as? Map<*, *>)?.get("server")?.toString()
        if (serverId.isNullOrBlank()) {
            result.error("INVALID_ARGUMENTS", "Missing server id", null)
            return
        }
        handler.context.startService(Intent(handler.context, MobileVpnService::class.java)
            .setAction("com.talvirel.unimobile.CONNECT").putExtra("server", serverId))
        result.success(true)
    }

    // The disconnect waits for the service off the main thread, which the service needs, and
    // answers once it is done.
    suspend fun disconnect(handler: VpnChannelHandler, result: MethodChannel.Result) {
        handler.scope.launch {
            val outcome = KoinJavaComponent.get<VpnConfigController>(VpnConfigController::class.java).DisconnectTask(this)
            withContext(Dispatchers.Main) {
                outcome.fold({ result.success(true) }, { result.error("DISCONNECT_FAILED", it.message, null) })
            }
        }
    }

    // The tunnel interface as it was set up: address, MTU, DNS servers and routes.
    suspend fun getInterfaceInfo(handler: VpnChannelHandler, result: MethodChannel.Result) {
        val controller = handler.controllerLazy.value
        val config = controller.vpnConfigFactory?.activeConfig
        if (config == null || controller.tunInterface == null) {
            result.success(mapOf("active" to false, "status" to controller.stateFlow.value.status))
            return
        }
        result.success(mapOf(
            "active" to true,
            "status" to controller.stateFlow.value.status,
            "tunnel_ip" to config.localIP,
            "prefix_length" to config.prefixLength,
            "mtu" to config.mtu,
            "dns_servers" to config.dnsServers.map { it.toString() },
            // The IP filter's rules are routed (and kept out) beside the routes, as the interface has them.
            "routes" to config.routes.map { (it as RouteInfo).toCidr() } + config.ipFilterInclusiveRules.map { it.toString() },
            "excluded_routes" to config.excludedRoutes.map { (it as RouteInfo).toCidr() } + config.ipFilterExclusiveRules.map { it.toString() },
            "server_address" to config.serverAddress,
            "server_port" to config.serverPort,
            "routing_mode" to config.routingMode.value,
        ))
    }

    suspend fun getStatus(handler: VpnChannelHandler, result: MethodChannel.Result) {
        result.success(handler.controllerLazy.value.stateFlow.value.toMap())
    }

    /** The bridge's own view: backend ready, connection status, event stream listened to, file logging on. */
    suspend fun health(handler: VpnChannelHandler, result: MethodChannel.Result) {
        result.success(mapOf(
            "status" to "ok",
            "backend_initialized" to handler.vpnServiceInterface.isInitialized(),
            "connection" to handler.controllerLazy.value.stateFlow.value.status,
            "event_stream" to (handler.eventSink != null),
            "file_logging" to LogFileManager.getInstance(handler.context).enabled,
            "timestamp" to System.currentTimeMillis(),
        ))
    }

    /** Puts the connection state back to Disconnected ({"reason": ...} is logged); the change goes out as a state event. */
    suspend fun forceResetConnectionState(handler: VpnChannelHandler, args: Any?, result: MethodChannel.Result) {
        KoinJavaComponent.get<VpnConfigController>(VpnConfigController::class.java)
            .ServerListUpdateTask(handler.scope, (args as? Map<*, *>)?.get("reason")?.toString() ?: "flutter")
            .fold({ result.success(true) }, { result.error("FORCE_RESET_FAILED", it.message, null) })
    }
}
