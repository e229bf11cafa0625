package app.vpn2

import android.app.NotificationManager
import app.vpn.VpnConfigFactory
import app.vpn.config.VpnConfigController
import com.talvirel.unimobile.infrastructure.error.VPNServiceError
import errorcode.VpnErrorCode
import com.talvirel.unimobile.vpn.MobileVpnService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import logging.logInfoWithMetadata
import logging.logWarningWithMetadata
import org.koin.java.KoinJavaComponent
import vpn.state.ConnectionError
import vpn.state.Connected
import vpn.state.Connecting
import vpn.state.ConnectionProgress
import vpn.state.OperationGroup
import app.auth.AuthResult
import app.auth.AuthSession
import app.net.AddressProvider
import app.net.IpAddressUtils

// The jobs MobileVpnService launches for its lifecycle and intent actions.

/** Attaches the service to the controller, holds the wake lock and keeps the notification on the state. */
suspend fun startupSequence(service: MobileVpnService) {
    val controller = service.controller
    val manager = VpnConfigFactory(service)
    service.vpnInterfaceManager = manager
    controller.vpnConfigFactory = manager
    controller.vpnAdapter.vpnService = service
    service.acquireWakeLock()
    service.registerScreenStateReceiver()
    service.checkVpnPermission()
    val notifications = service.getSystemService(NotificationManager::class.java) ?: return
    controller.scope.launch(Dispatchers.Main) {
        controller.stateFlow.drop(1).collect { notifications.notify(1001, service.buildNotification(it)) }
    }
}

/** Takes a live connection down and detaches the service; runs on the main thread in onDestroy. */
suspend fun cleanupSequence(service: MobileVpnService) {
    val controller = service.controller
    DisconnectTask(controller).disconnect()
    controller.vpnAdapter.vpnService = null
    controller.vpnConfigFactory = null
}

/** Connects to the server of the list with this id; a failed attempt ends in the error state. */
suspend fun connectServer(service: MobileVpnService, serverId: String) {
    val controller = service.controller
    val server = KoinJavaComponent.get<VpnConfigController>(VpnConfigController::class.java)
        .getServers().getOrNull()?.firstOrNull { it.id == serverId }
    if (server == null) {
        controller.transitionState(ConnectionError(VPNServiceError.ServerUnavailable("Server not found: $serverId", serverId, false, VpnErrorCode.n), null))
        return
    }
    val before = controller.stateFlow.value
    val result = controller.connectCoroutine(controller.scope, server, System.currentTimeMillis())
    // A request refused as it came (another operation, already connected) leaves the state as it was.
    result.onFailure { e ->
        val now = controller.stateFlow.value
        if (now !== before && now !is ConnectionError) {
            controller.handleFailure(e as? VPNServiceError ?: VPNServiceError.ConnectionFailed(30, e.message ?: "Unknown connection error", null, null), server)
        }
        controller.logWarningWithMetadata("Connect failed", mapOf("server_id" to serverId, "error" to (e.message ?: "unknown")))
    }
}

/**
 * Connects through an SR group of the list: signs in at its entries' ingresses in turn (3 s each)
 * until one accepts, then brings the tunnel up with the group's ingress hosts kept out of it.
 */
suspend fun connectSrGroup(groupId: Int, service: MobileVpnService) {
    val controller = service.controller
    val group = KoinJavaComponent.get<VpnConfigController>(VpnConfigController::class.java)
        .getSrGroups().getOrNull()?.firstOrNull { it.id == groupId }
    if (group == null || controller.stateFlow.value.isTransitioning || controller.stateFlow.value is Connected) {
        controller.logWarningWithMetadata("SR connect refused", mapOf("group_id" to groupId, "state" to controller.stateFlow.value.status))
        return
    }
    val user = controller.userName
    val password = controller.password
    var failure: Throwable = VPNServiceError.AuthenticationFailed("No credentials available. Please login first.", VpnErrorCode.NO_CREDENTIALS, 0)
    controller.exclusionList.set(group.routes.map { it.ingress.host })
    // The physical network the connection is made over, which the network monitoring compares against.
    val (interfaceName, interfaceIp) = IpAddressUtils.getPhysicalInterface(controller.appContext)
    controller.physicalInterfaceName = interfaceName
    controller.physicalInterfaceIp = interfaceIp
    for (entry in group.routes) {
        val mode = OperationGroup(group.id, entry.id, group.name)
        controller.transitionState(Connecting(mode, ConnectionProgress.RESOLVING_SERVER))
        if (user.isNullOrBlank() || password.isNullOrBlank()) break
        controller.transitionState(Connecting(mode, ConnectionProgress.AUTHENTICATING))
        val started = controller.protocolStartContinuation(entry)
        if (started is Throwable) {
            failure = started
            continue
        }
        val (provider, result) = started as Pair<*, *>
        provider as AddressProvider
        result as AuthResult
        controller.transitionState(Connecting(mode, ConnectionProgress.ESTABLISHING_TUNNEL))
        val tunnelIp = controller.establishTunnel(provider)
        if (tunnelIp.isEmpty()) {
            failure = VPNServiceError.InterfaceError("Failed to establish VPN tunnel")
            provider.close()
            break
        }
        controller.setTunnelConfig(provider)
        controller.pathType = PathType(group.id)
        controller.currentRoutingTable = controller.settings.routingTable
        controller.startUdpReader()
        controller.transitionState(Connected(mode, System.currentTimeMillis(), tunnelIp, result.latencyMs))
        controller.refreshMetrics()
        controller.startTrafficMonitoring()
        controller.startNetworkMonitoring()
        return
    }
    controller.exclusionList.set(emptyList())
    controller.authSession = null
    controller.transitionState(ConnectionError(failure as? VPNServiceError ?: VPNServiceError.ConnectionFailed(30, failure.message ?: "SR connect failed", null, null), null))
}

/**
 * Signs in at an SR entry's ingress over a new UDP socket with the stored credentials: the socket
 * and the accepted result, or what failed.
 */
internal suspend fun VpnConnectionController.bootstrapRuntime(entry: ProtocolInput): Any? {
    val address = resolveHost(entry.ingress.host)
        ?: return VPNServiceError.NetworkUnavailable("Failed to resolve ingress address: ${entry.ingress.host}")
    val provider = AddressProvider(address, entry.ingress.port)
    provider.connect().onFailure { return it }
    val session = AuthSession(address.hostAddress!!, entry.ingress.port)
    authSession = session
    val auth = authenticateWithTimeout(entry, provider, AuthHandler(session, userName.orEmpty(), password.orEmpty()), physicalInterfaceName)
    cancelIfDisconnected(session, provider, auth.isSuccess)
    return auth.fold({ Pair(provider, it) }, { provider.close(); it })
}

/** A disconnect during the sign-in cancels the attempt (IWAN or SR): the session it opened is closed again. */
internal fun VpnConnectionController.cancelIfDisconnected(session: AuthSession, provider: AddressProvider, signedIn: Boolean) {
    if (stateFlow.value is Connecting) return
    if (signedIn) AuthSession.sendClose(session)
    provider.close()
    throw CancellationException("Disconnected during sign-in")
}

suspend fun disconnectVpn(service: MobileVpnService) {
    DisconnectTask(service.controller).disconnect()
}

suspend fun checkPermissionTask(service: MobileVpnService) {
    service.checkVpnPermission()
}

/** Reconnects to the server of the live (or last failed) connection after the lock time. */
suspend fun reconnectTask(lockDurationMs: Long, service: MobileVpnService, reason: String) {
    val controller = service.controller
    val server = when (val state = controller.stateFlow.value) {
        is Connected, is Connecting -> state.server
        is ConnectionError -> state.lastServer
        else -> null
    } ?: controller.currentServer
    controller.logInfoWithMetadata("Reconnect requested", mapOf("reason" to reason, "server_id" to (server?.id ?: "none"),
        "lock_duration_ms" to lockDurationMs))
    DisconnectTask(controller).disconnect()
    if (server == null) return
    delay(lockDurationMs)
    connectServer(service, server.id)
}

/** The system took the VPN consent back: the tunnel goes and the state says why. */
suspend fun revokeHandler(service: MobileVpnService) {
    val controller = service.controller
    val server = controller.currentServer
    DisconnectTask(controller).disconnect()
    controller.transitionState(ConnectionError(VPNServiceError.PermissionDenied(), server))
}
