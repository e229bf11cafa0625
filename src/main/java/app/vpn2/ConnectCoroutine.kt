/*
 * Runs one connect attempt for VpnConnectionController. It first checks the current state in
 * stateFlow, then records the physical interface, resolves the server, builds an AuthSession,
 * opens a UDP AddressProvider, authenticates, establishes the tunnel and finalizes. Progress is
 * published as Connecting states (INITIALIZING, RESOLVING_SERVER, AUTHENTICATING,
 * ESTABLISHING_TUNNEL) before Connected. Along the way it writes shared controller fields such as
 * physicalInterfaceName, physicalInterfaceIp, authSession, currentServer, pathType and
 * currentRoutingTable. Expected failures come back as Result.failure, while other thrown
 * exceptions are logged, mapped to VPNServiceError and handed to handleFailure.
 */
package app.vpn2

import app.auth.AuthSession
import app.typeface.TypefaceUtils
import app.net.AddressProvider
import app.net.IpAddressUtils
import com.talvirel.unimobile.infrastructure.error.VPNServiceError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import java.net.InetAddress
import errorcode.VpnErrorCode
import vpn.state.Connected
import vpn.state.Connecting
import vpn.state.ConnectionError
import vpn.state.ConnectionProgress
import vpn.state.Disconnected
import vpn.state.IwanMode
import vpn.state.ServerInfo

/**
 * Returns success once Connected is published, or at once when already connected to a server with
 * the same id. scope is only passed to the logging calls, and startTimeMillis is the caller's
 * start time, used only to compute total_duration_ms.
 */
internal suspend fun VpnConnectionController.connectCoroutine(
    scope: CoroutineScope,
    server: ServerInfo,
    startTimeMillis: Long
): Result<Unit> {
    // Each return inside this try leaves the function directly. Only exceptions reach the catch
    // blocks at the end, so only they go through handleFailure.
    return try {
        // Pre-connection checks
        val currentState = stateFlow.value
        // Branches are checked top to bottom, so ConnectionError and Disconnected are allowed
        // before isTransitioning is consulted. There is no else branch: a state that matches none
        // of the four falls through and the connect proceeds.
        when {
            currentState is ConnectionError -> {
                TypefaceUtils.logDebugWithMetadata(
                    scope,
                    "Connection allowed from Error state (user retry)",
                    mapOf("server_id" to server.id)
                )
            }

            currentState is Disconnected -> {
                TypefaceUtils.logDebugWithMetadata(
                    scope,
                    "Connection allowed from Disconnected state",
                    mapOf(
                        "server_id" to server.id,
                        "previous_server" to (currentServer?.id ?: "none")
                    )
                )
            }

            // Blocks any state reporting isTransitioning. It returns without logging further and
            // without touching the state.
            currentState.isTransitioning -> {
                TypefaceUtils.logErrorMetadata(
                    scope,
                    "Connection blocked - operation in progress",
                    mapOf(
                        "current_state" to currentState.status,
                        "server_id" to server.id
                    )
                )
                // The failure carries 30 as its first argument and nulls for both hostname and
                // error code.
                return Result.failure(
                    VPNServiceError.ConnectionFailed(
                        30,
                        "Another operation is in progress",
                        null,
                        null
                    )
                )
            }

            currentState is Connected -> {
                // Only an IwanMode connection exposes a server. Any other mode yields null here,
                // which the log below records as "sr_mode".
                val currentConnectedServer = (currentState.mode as? IwanMode)?.server
                // The comparison is by id alone, so a request for the same id with a different
                // hostname or port still counts as already connected.
                if (currentConnectedServer?.id == server.id) {
                    TypefaceUtils.logDebugWithMetadata(
                        scope,
                        "Already connected to requested server, returning success",
                        mapOf(
                            "server_id" to server.id,
                            "server_name" to server.name,
                            "connected_since" to currentState.connectedSince
                        )
                    )
                    // Returns success without any state transition, so the existing connection and
                    // its connectedSince stay as they are.
                    return Result.success(Unit)
                } else {
                    TypefaceUtils.logErrorMetadata(
                        scope,
                        "Connection blocked - already connected to different server",
                        mapOf(
                            "current_server" to (currentConnectedServer?.id
                                ?: "sr_mode"),
                            "current_server_name" to (currentConnectedServer?.name
                                ?: "sr_mode"),
                            "new_server" to server.id,
                            "new_server_name" to server.name,
                            "connected_since" to currentState.connectedSince
                        )
                    )
                    // Returns the ALREADY_CONNECTED code with the current hostname, or an empty
                    // string when the mode is not IwanMode. The caller must disconnect before
                    // switching servers.
                    return Result.failure(
                        VPNServiceError.ConnectionFailed(
                            12,
                            "Already connected to a server",
                            currentConnectedServer?.hostname ?: "",
                            VpnErrorCode.ALREADY_CONNECTED
                        )
                    )
                }
            }
        }

        TypefaceUtils.logDebugWithMetadata(
            scope,
            "Operation mutex acquired for connect",
            mapOf("server_id" to server.id)
        )
        TypefaceUtils.logDebug(
            scope, "Recording physical interface information"
        )
        // The physical interface is captured before any state change, with its name stored in
        // physicalInterfaceName and its IP in physicalInterfaceIp.
        val (interfaceName, interfaceIp) = IpAddressUtils.getPhysicalInterface(appContext)
        // These fields are overwritten on every attempt that passes the checks, even if the
        // attempt later fails.
        physicalInterfaceName = interfaceName
        physicalInterfaceIp = interfaceIp
        TypefaceUtils.logDebugWithMetadata(
            scope,
            "Physical interface recorded for connection",
            mapOf(
                "interface_name" to interfaceName,
                "interface_ip" to interfaceIp,
                "server_id" to server.id,
                "network_type" to "unknown"
            )
        )

        TypefaceUtils.logDebug(scope, "Updating state to INITIALIZING")
        // From here on, the controller's state shows Connecting. The plain Result.failure returns
        // below do not call handleFailure; only the exception path does.
        transitionState(
            Connecting(
                IwanMode(server), ConnectionProgress.INITIALIZING
            )
        )
        // Step 1: DNS resolution
        val dnsStartTime = System.currentTimeMillis()
        TypefaceUtils.logDebugWithMetadata(
            scope,
            "Step 1: Starting DNS resolution",
            mapOf(
                "server_hostname" to server.hostname, "step" to "dns_resolution"
            )
        )

        // The state moves to RESOLVING_SERVER just before the lookup, so observers see resolution
        // as its own phase.
        transitionState(
            Connecting(
                IwanMode(server), ConnectionProgress.RESOLVING_SERVER
            )
        )
        // resolveHost returns null when it cannot produce an address. The null check below then
        // switches to the hostname fallback.
        val resolvedIp = resolveHost(server.hostname)

        // The duration is measured from dnsStartTime. For example, a start at 1000 and a reading
        // of 1150 log dns_duration_ms as 150.
        val dnsResolutionTime = System.currentTimeMillis() - dnsStartTime

        // Validate resolved address
        val connectionAddress: InetAddress
        // These three vals are declared without initializers. Kotlin's definite-assignment check
        // requires each branch below to assign all of them or return.
        val protocolAddress: String
        val canUseResolvedAddress: Boolean

        // Fallback path: the system resolver is tried through InetAddress.getByName. AuthSession
        // then gets the hostname instead of an IP, and canUseResolvedAddress is false, so
        // authentication later receives a null targetIp.
        if (resolvedIp == null) {
            TypefaceUtils.logErrorMetadata(
                scope,
                "IP resolution failed, using hostname as fallback",
                mapOf(
                    "hostname" to server.hostname,
                    "dns_duration_ms" to dnsResolutionTime,
                    "fallback_method" to "direct_hostname_resolution",
                    "step" to "dns_resolution"
                )
            )
            val hostnameResolutionTime = System.currentTimeMillis()
            try {
                // getByName throws on an unknown host. The catch below returns NetworkUnavailable
                // directly, so this failure never reaches the outer catch or handleFailure.
                connectionAddress = InetAddress.getByName(server.hostname)
                canUseResolvedAddress = false
                protocolAddress = server.hostname
                TypefaceUtils.logDebugWithMetadata(
                    scope,
                    "Hostname resolution successful",
                    mapOf(
                        "hostname" to server.hostname,
                        "resolved_ip" to connectionAddress.hostAddress,
                        "hostname_duration_ms" to (System.currentTimeMillis() - hostnameResolutionTime),
                        "step" to "dns_resolution"
                    )
                )
            } catch (e: Exception) {
                TypefaceUtils.logWarningWithMetadata(
                    scope,
                    "Hostname resolution failed",
                    mapOf(
                        "hostname" to server.hostname,
                        "hostname_duration_ms" to (System.currentTimeMillis() - hostnameResolutionTime),
                        "error_type" to e::class.java.simpleName,
                        "error_message" to (e.message ?: "unknown"),
                        "step" to "dns_resolution"
                    ),
                    exception = e
                )
                // The message embeds the exception message. When that message is null, the string
                // template inserts the text "null".
                return Result.failure(VPNServiceError.NetworkUnavailable("Failed to resolve server address: ${e.message}"))
            }
        } else {
            // Resolved path: the same address backs both the UDP target and the protocol address
            // string.
            connectionAddress = resolvedIp
            canUseResolvedAddress = true
            // hostAddress gives the textual IP. This string, not the hostname, is what AuthSession
            // connects with in this branch.
            protocolAddress = resolvedIp.hostAddress
            TypefaceUtils.logDebugWithMetadata(
                scope,
                "Server address resolved successfully",
                mapOf(
                    "hostname" to server.hostname,
                    "resolved_ip" to protocolAddress,
                    "dns_duration_ms" to dnsResolutionTime,
                    "step" to "dns_resolution"
                )
            )
        }

        val protocolStart = System.currentTimeMillis()
        TypefaceUtils.logDebugWithMetadata(
            scope,
            "Step 2: Creating protocol handler",
            mapOf(
                "server_address" to server.hostname,
                "protocol_address" to protocolAddress,
                "server_port" to server.port,
                "using_resolved_ip" to canUseResolvedAddress,
                "step" to "protocol_handler"
            )
        )

        // Step 2: Create protocol handler
        val session = AuthSession(
            protocolAddress,
            server.port
        )
        // The session is stored on the controller before the UDP connect. If a later step fails,
        // the field keeps this session.
        authSession = session
        val protocolCreationTime = System.currentTimeMillis() - protocolStart
        TypefaceUtils.logDebugWithMetadata(
            scope,
            "Protocol handler created successfully",
            mapOf(
                "server_address" to server.hostname,
                "protocol_address" to protocolAddress,
                "server_port" to server.port,
                "using_resolved_ip" to canUseResolvedAddress,
                "protocol_duration_ms" to protocolCreationTime,
                "step" to "protocol_handler"
            )
        )

        val udpConnectionStart = System.currentTimeMillis()

        TypefaceUtils.logDebugWithMetadata(
            scope,
            "Step 3: Establishing UDP connection",
            mapOf(
                "connection_address" to connectionAddress.hostAddress,
                "server_port" to server.port,
                "step" to "udp_connection"
            )
        )
        // The UDP target is always an InetAddress, in both branches, while AuthSession may hold
        // either an IP string or the hostname.
        val addressProvider = AddressProvider(connectionAddress, server.port)

        // Attempt to connect to the server
        val connectionResult = addressProvider.connect()

        // connect reports its outcome as a Result rather than by throwing. A failure goes to the
        // UDP branch near the end.
        if (connectionResult.isSuccess) {
            // udpSocket is read only after a successful connect. It is used here purely for log
            // fields.
            val socket = addressProvider.udpSocket
            val udpConnectionTime = System.currentTimeMillis() - udpConnectionStart
            TypefaceUtils.logDebugWithMetadata(
                scope, "UDP connection established successfully", mapOf(
                    "socket_local_port" to socket.localPort,
                    "server_endpoint" to "${connectionAddress.hostAddress}:${server.port}",
                    "socket_id" to socket.hashCode(),
                    "socket_bound" to socket.isBound,
                    "socket_connected" to socket.isConnected,
                    "socket_closed" to socket.isClosed,
                    "udp_duration_ms" to udpConnectionTime,
                    "step" to "udp_connection"
                )
            )
            val sdwanAuthStart = System.currentTimeMillis()
            TypefaceUtils.logDebugWithMetadata(
                scope,
                "Step 4: Starting SDWAN authentication",
                mapOf(
                    "server_address" to server.hostname,
                    "server_port" to server.port,
                    "connection_address" to (if (canUseResolvedAddress) connectionAddress.hostAddress else "hostname"),
                    "socket_local_port" to socket.localPort,
                    "step" to "authentication"
                )
            )
            // The state moves to AUTHENTICATING before the exchange, so the phase is visible while
            // authenticate suspends.
            transitionState(
                Connecting(
                    IwanMode(server), ConnectionProgress.AUTHENTICATING
                )
            )
            // targetIp is the resolved IP text only when DNS via resolveHost succeeded. On the
            // hostname fallback it is null.
            val authResult = authenticate(
                provider = addressProvider,
                server = server,
                targetIp = if (canUseResolvedAddress) connectionAddress.hostAddress else null
            )
            // Runs before the result is examined and receives the session, the provider and
            // whether authentication succeeded.
            cancelIfDisconnected(session, addressProvider, authResult.isSuccess)

            // Handle authentication result
            when {
                authResult.isSuccess -> {
                    val sdwanAuthTime = System.currentTimeMillis() - sdwanAuthStart
                    val authLatency = authResult.getOrNull()
                    // The -1 substitute is only used in log fields. Connected below receives the
                    // raw authLatency, which may be null.
                    val latency = authLatency ?: -1
                    TypefaceUtils.logDebugWithMetadata(
                        scope, "SDWAN authentication completed successfully", mapOf(
                            "server_address" to server.hostname,
                            "auth_duration_ms" to sdwanAuthTime,
                            "auth_latency_ms" to latency,
                            "step" to "authentication"
                        )
                    )

                    // Current server must be set before tunnel establishment
                    TypefaceUtils.logDebugWithMetadata(
                        scope, "Step 5: Setting current server before tunnel establishment", mapOf(
                            "server_id" to server.id,
                            "server_name" to server.name,
                            "server_ip" to (server.configuredIp ?: "null"),
                            "has_configured_ip" to (!server.configuredIp.isNullOrEmpty()),
                            "step" to "server_assignment"
                        )
                    )
                    // This must be set before tunnel establishment, and it is reset to null if the
                    // tunnel comes back empty. On the authentication-failure path it is never set.
                    currentServer = server
                    val tunnelStart = System.currentTimeMillis()

                    // Step 6: Transition to establishing tunnel state
                    TypefaceUtils.logDebugWithMetadata(
                        scope,
                        "Step 6: Starting tunnel establishment",
                        mapOf(
                            "socket_local_port" to socket.localPort,
                            "socket_id" to socket.hashCode(),
                            "server_id" to server.id,
                            "step" to "tunnel_establishment"
                        )
                    )
                    transitionState(
                        Connecting(
                            IwanMode(server), ConnectionProgress.ESTABLISHING_TUNNEL
                        )
                    )

                    // The returned string is the tunnel address. An empty value is treated below
                    // as failure.
                    val tunnelAddress = establishTunnel(addressProvider)

                    if (tunnelAddress.isEmpty()) {
                        TypefaceUtils.logErrorWithMetadata(
                            scope,
                            "VPN tunnel establishment failed",
                            mapOf(
                                "socket_local_port" to socket.localPort,
                                "socket_id" to socket.hashCode(),
                                "tunnel_duration_ms" to (System.currentTimeMillis() - tunnelStart),
                                "server_id" to server.id,
                                "step" to "tunnel_establishment"
                            )
                        )
                        // On tunnel failure the provider is closed and currentServer is undone
                        // before InterfaceError is returned. This is a plain return, so
                        // handleFailure is not called.
                        addressProvider.close()
                        currentServer = null
                        return Result.failure(VPNServiceError.InterfaceError("Failed to establish VPN tunnel"))
                    }

                    val tunnelEstablishmentTime = System.currentTimeMillis() - tunnelStart
                    TypefaceUtils.logDebugWithMetadata(
                        scope, "VPN tunnel established successfully", mapOf(
                            "tunnel_ip" to tunnelAddress,
                            "tunnel_ip_assigned" to tunnelAddress.isNotEmpty(),
                            "tunnel_duration_ms" to tunnelEstablishmentTime,
                            "socket_local_port" to socket.localPort,
                            "step" to "tunnel_establishment"
                        )
                    )

                    val finalSetupStart = System.currentTimeMillis()
                    TypefaceUtils.logDebugWithMetadata(
                        scope,
                        "Step 7: Finalizing connection",
                        mapOf(
                            "server_id" to server.id,
                            "tunnel_ip" to tunnelAddress,
                            "auth_latency_ms" to latency,
                            "step" to "finalization"
                        )
                    )
                    // The tunnel is configured from the provider before the UDP reader starts and
                    // before Connected is published.
                    setTunnelConfig(addressProvider)
                    // Each successful connect starts with a fresh PathType and a copy of the
                    // routing table currently held in settings.
                    pathType = PathType()
                    currentRoutingTable =
                        settings.routingTable

                    // Start UDP reader
                    startUdpReader()

                    // connectedSince is stamped with the current time here. It is the value that
                    // the already-connected checks at the top of this function later log.
                    transitionState(
                        Connected(
                            IwanMode(server), System.currentTimeMillis(), tunnelAddress, authLatency
                        )
                    )
                    // Metrics are refreshed only after the Connected state exists.
                    refreshMetrics()

                    TypefaceUtils.logDebug(scope, "Starting monitoring services")
                    // Traffic and network monitoring start after Connected, so they observe an
                    // established connection.
                    startTrafficMonitoring()
                    startNetworkMonitoring()

                    val finalSetupTime = System.currentTimeMillis() - finalSetupStart
                    // Measured from the caller's start time, not from this function's checks. For
                    // example, a start at 10_000 and a reading of 12_350 give 2350 ms.
                    val totalConnectionTime = System.currentTimeMillis() - startTimeMillis

                    TypefaceUtils.logDebugWithMetadata(
                        scope,
                        "VPN connection completed successfully",
                        mapOf(
                            "server_id" to server.id,
                            "server_name" to server.name,
                            "tunnel_ip" to tunnelAddress,
                            "auth_latency_ms" to latency,
                            "socket_local_port" to socket.localPort,
                            "socket_id" to socket.hashCode(),
                            "heartbeat_manager_initialized" to (heartbeat != null),
                            "traffic_monitoring_active" to (trafficMonitorJob?.isActive == true),
                            "network_monitoring_active" to false,
                            "finalize_duration_ms" to finalSetupTime,
                            "total_duration_ms" to totalConnectionTime,
                            "final_state" to stateFlow.value.status,
                            "step" to "finalization"
                        )
                    )
                    return Result.success(Unit)
                }

                else -> {
                    // When the failed Result carries no exception, a generic AuthenticationFailed
                    // with 30 as its last argument is returned instead.
                    val authError = authResult.exceptionOrNull()
                    val sdwanAuthTime = System.currentTimeMillis() - sdwanAuthStart
                    TypefaceUtils.logWarningWithMetadata(
                        scope,
                        "SDWAN authentication failed",
                        mapOf(
                            "server_address" to server.hostname,
                            "auth_duration_ms" to sdwanAuthTime,
                            "error_type" to (authError?.javaClass?.simpleName ?: "unknown"),
                            "error_message" to (authError?.message ?: "unknown"),
                            "is_vpn_service_error" to (authError is VPNServiceError),
                            "step" to "authentication"
                        ),
                        exception = authError
                    )
                    // The UDP provider is closed on authentication failure. currentServer was
                    // never assigned on this path, so there is nothing else to undo here.
                    addressProvider.close()

                    return Result.failure(
                        authError ?: VPNServiceError.AuthenticationFailed(
                            "Authentication failed",
                            null,
                            30
                        )
                    )
                }
            }

        } else {
            // The UDP connect failed, so no socket is read and nothing is closed here. The failure
            // is only logged and returned.
            val udpConnectionTime = System.currentTimeMillis() - udpConnectionStart
            val error = connectionResult.exceptionOrNull()
            TypefaceUtils.logWarningWithMetadata(
                scope,
                "UDP connection establishment failed",
                mapOf(
                    "connection_address" to connectionAddress.hostAddress,
                    "server_port" to server.port,
                    "udp_duration_ms" to udpConnectionTime,
                    "error_type" to (error?.javaClass?.simpleName ?: "unknown"),
                    "error_message" to (error?.message ?: "unknown"),
                    "step" to "udp_connection"
                ),
                exception = error
            )
            // Returns ConnectionFailed with 28 as its code and the hostname. The message embeds
            // the error text, or "null" when the error has no message.
            return Result.failure(
                VPNServiceError.ConnectionFailed(
                    28,
                    "Failed to establish UDP connection: ${error?.message}",
                    server.hostname,
                    null
                )
            )
        }
    } catch (e: CancellationException) {
        // A cancelled attempt stops as cancelled, without handleFailure.
        throw e
    } catch (e: Exception) {

        // Catches anything else thrown during the steps, including VPNServiceError thrown by the
        // helpers.
        val totalConnectionTime = System.currentTimeMillis() - startTimeMillis
        // The stack trace is cut to its first 1000 characters to bound the size of the log entry.
        TypefaceUtils.logWarningWithMetadata(
            scope,
            "Connection failed with exception",
            mapOf(
                "server_id" to server.id,
                "server_name" to server.name,
                "total_duration_ms" to totalConnectionTime,
                "error_type" to e::class.java.simpleName,
                "error_message" to (e.message ?: "Unknown error"),
                "stack_trace" to e.stackTraceToString().take(1000),
                "current_state" to stateFlow.value.status,
                "is_vpn_service_error" to (e is VPNServiceError),
                "step" to "exception_handling"
            ),
            exception = e
        )


        // A VPNServiceError thrown by a helper is passed through unchanged. Any other exception is
        // wrapped as ConnectionFailed with 30 and its message, or "Unknown connection error" when
        // the message is null.
        val vpnError = when (e) {
            is VPNServiceError -> e
            else -> VPNServiceError.ConnectionFailed(
                30,
                e.message ?: "Unknown connection error",
                null,
                null
            )
        }
        // handleFailure gets the mapped error and the server before the same error is returned, so
        // the caller and the failure handler see one identical error object.
        handleFailure(vpnError, server)
        return Result.failure(vpnError)
    }

}
