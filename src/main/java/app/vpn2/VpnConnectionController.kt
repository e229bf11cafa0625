package app.vpn2

import android.content.Context
import android.os.ParcelFileDescriptor
import app.auth.AuthSession
import app.auth.PermissionDeniedCreator
import app.net.AddressProvider
import app.net.IpAddressUtils
import app.vpn.config.VpnConfigController
import errorcode.VpnErrorCode
import keepalive.NetworkStats
import tunnel.TunnelHandle
import org.koin.java.KoinJavaComponent
import app.vpn.VpnConfigFactory
import app.vpn.VpnStateTracker
import com.talvirel.unimobile.infrastructure.error.ErrorHandler
import com.talvirel.unimobile.infrastructure.error.TimeoutErrorFactory
import com.talvirel.unimobile.infrastructure.error.VPNServiceError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.logDebug
import logging.logDebugWithMetadata
import logging.logInfoWithMetadata
import logging.logWarning
import logging.logWarningWithMetadata
import protocol.DecodedPacket
import protocol.PacketHeader
import protocol.PacketType
import vpn.state.Connected
import vpn.state.ConnectionError
import vpn.state.ConnectionState
import vpn.state.Disconnected
import vpn.state.ServerInfo
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * The one connection controller of the process (a Koin singleton): the service and the Flutter
 * handler share it. It holds the connection state, the sign-in session, the tunnel and the data
 * flow; the connect, tunnel and data-path steps are its extension functions in this package.
 */
class VpnConnectionController(val appContext: Context, var vpnConfigFactory: VpnConfigFactory?) {
    private val state = MutableStateFlow<ConnectionState>(Disconnected.INSTANCE)
    val stateFlow: StateFlow<ConnectionState> = state

    private val stateEventSender = VpnStateEventSender()
    fun getStateEventSender(): VpnStateEventSender = stateEventSender

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Sign-in: the credentials login stored, and the session of the current connection.
    @Volatile var userName: String? = null
    @Volatile var password: String? = null
    @Volatile var authSession: AuthSession? = null
    @Volatile var currentServer: ServerInfo? = null
    // The physical interface (name, address) the connection was made over.
    @Volatile var physicalInterfaceName: String? = null
    @Volatile var physicalInterfaceIp: String? = null
    val timeoutErrorFactory = TimeoutErrorFactory()
    val errorReporter = ErrorHandler()
    // The routing table (settings.routingTable) the live connection was built with.
    @Volatile var currentRoutingTable: Map<String, List<String>>? = null
    // The relay (SR ingress) hosts the live connection goes through, kept out of the tunnel.
    val exclusionList = ExclusionList()
    val serverIpCache = ServerIpCache()
    // The running service, while there is one.
    val vpnAdapter = VpnAdapter()
    // The keepalive store's view of the live tunnel (set by the service before attachTunnel).
    @Volatile var tunnelHandle: TunnelHandle? = null
    // The server list, whose version the keepalive reports carry.
    val adminClient: VpnConfigController
        get() = KoinJavaComponent.get(VpnConfigController::class.java)

    // The tunnel and its data flow.
    @Volatile var tunInterface: ParcelFileDescriptor? = null
    @Volatile var tunnelProvider: AddressProvider? = null
    @Volatile var pathType: PathType? = null
    val dataFlowActive = AtomicBoolean(false)
    val isRunning = AtomicBoolean(false)
    val cleanupPending = AtomicBoolean(false)
    val tunWriteFailureFlag = AtomicBoolean(false)
    @Volatile var tunOutput: FileOutputStream? = null
    val guard = Any()
    val txBytes = AtomicLong()
    val bytesIn = AtomicLong()
    val packetsIn = AtomicLong()
    @Volatile var tunReaderJob: Job? = null
    @Volatile var udpReaderJob: Job? = null
    @Volatile var trafficMonitorJob: Job? = null
    @Volatile var heartbeat: HeartbeatManager? = null
    val fragmentAssembler = PermissionDeniedCreator()
    private var networkTracker: VpnStateTracker? = null
    @Volatile private var closedByServer = false

    // Every change is published on the flow and sent to the Flutter event sink, in order.
    fun transitionState(newState: ConnectionState) {
        synchronized(state) {
            logDebugWithMetadata("Connection state change",
                mapOf("from" to state.value.status, "to" to newState.status))
            state.value = newState
            stateEventSender.send(newState)
        }
    }

    suspend fun resolveHost(host: String): InetAddress? = withContext(Dispatchers.IO) {
        try {
            InetAddress.getByName(host)
        } catch (e: Exception) {
            logWarningWithMetadata("Host resolution failed", mapOf("host" to host, "error" to (e.message ?: "unknown")))
            null
        }
    }

    suspend fun authenticate(provider: AddressProvider, server: ServerInfo, targetIp: String?): Result<Int?> =
        sdwanAuthenticate(scope, server, provider, targetIp)

    fun setTunnelConfig(provider: AddressProvider) {
        tunnelProvider = provider
    }

    // The connect ended in an error: the state says so and what the attempt built is released.
    fun handleFailure(error: VPNServiceError, server: ServerInfo) {
        teardownDataFlow()
        tunnelProvider?.close()
        tunnelProvider = null
        authSession = null
        currentServer = null
        transitionState(ConnectionError(error, server))
    }

    // Starts the TUN reader and the UDP receiver over the installed interface.
    fun openTunnel(tun: ParcelFileDescriptor, provider: AddressProvider): Result<Unit> = runCatching {
        tunnelProvider = provider
        cleanupPending.set(false)
        tunWriteFailureFlag.set(false)
        closedByServer = false
        dataFlowActive.set(true)
        isRunning.set(true)
        tunReaderJob = scope.launch { TunReader(provider, tun, this@VpnConnectionController).run(this) }
        startUdpReader()
    }

    // Started once per tunnel: a second call while the receiver runs does nothing.
    fun startUdpReader() {
        val provider = tunnelProvider ?: return
        val tun = tunInterface ?: return
        if (udpReaderJob?.isActive == true) return
        udpReaderJob = scope.launch {
            with(UdpReceiverTask(provider, tun, this@VpnConnectionController)) { receive() }
        }
    }

    fun startHeartbeat(provider: AddressProvider, server: ServerInfo) {
        heartbeat?.stop()
        heartbeat = HeartbeatManager(this, provider, server).also { it.start() }
    }

    // Stops the data flow and closes the interface; the UDP socket and session stay to the caller.
    fun teardownDataFlow() {
        cleanupPending.set(true)
        dataFlowActive.set(false)
        isRunning.set(false)
        heartbeat?.stop()
        heartbeat = null
        trafficMonitorJob?.cancel()
        trafficMonitorJob = null
        networkTracker?.stop()
        networkTracker = null
        tunReaderJob?.cancel()
        udpReaderJob?.cancel()
        tunnelProvider?.close()
        tunReaderJob = null
        udpReaderJob = null
        val tun = tunInterface
        tunInterface = null
        val factory = vpnConfigFactory
        if (factory != null && factory.vpnInterface === tun) factory.close() else try {
            tun?.close()
        } catch (e: IOException) {
            logWarning("Failed to close TUN interface", e)
        }
        fragmentAssembler.clear()
    }

    // Sends CLOSE for the live session, unless the gateway closed it itself.
    fun sendClose() {
        val session = authSession ?: return
        val provider = tunnelProvider ?: return
        if (closedByServer || !provider.isConnected()) return
        try {
            AuthSession.sendClose(session)
            logDebug("CLOSE sent to gateway")
        } catch (e: Exception) {
            logWarning("Failed to send CLOSE", e)
        }
    }

    fun onServerClose() {
        closedByServer = true
    }

    fun isInvalidCredentials(message: String?): Boolean = AuthSession.isInvalidCredentials(authSession, message)

    // The error code a gateway's sign-in code stands for.
    fun getVpnErrorCode(code: Int): VpnErrorCode = when (code) {
        2102, 2105, 2113 -> VpnErrorCode.v
        2104 -> VpnErrorCode.w
        2103 -> VpnErrorCode.y
        in 2100..2199 -> VpnErrorCode.AUTHENTICATION_FAILED
        else -> VpnErrorCode.values().firstOrNull { it.code == code } ?: VpnErrorCode.DEFAULT
    }

    // The addresses of the given relay hosts, each resolved in turn.
    suspend fun resolveIngressIps(hosts: List<String>, resolver: suspend (String) -> InetAddress?): List<String> =
        hosts.mapNotNull { resolver(it)?.hostAddress }

    // A data packet of the session, encrypted when the session agreed on a cipher.
    fun encapsulate(packet: ByteArray): DecodedPacket {
        val session = authSession ?: throw IllegalStateException("No session")
        val (sessionId, token) = session.state.sessionInfo()
        val method = session.cipher.encryptionMethod()
        val encrypted = method != protocol.AuthMethod.NONE
        val type = if (encrypted) PacketType.DATA_ENCRYPTED else PacketType.DATA
        val payload = if (encrypted) session.cipher.encrypt(packet) else packet
        return DecodedPacket(PacketHeader(type, method, sessionId.toShort(), token.toInt()), payload)
    }

    // The encrypted data types carry a payload that must be decrypted before it goes to the TUN.
    fun isPacketTypeAllowed(type: PacketType): Boolean =
        type == PacketType.DATA_ENCRYPTED || type == PacketType.DATA_RELAY_ENCRYPTED || type == PacketType.DATA_LINK_ENCRYPTED

    fun writeBackToTunnel(packet: ByteArray) {
        synchronized(guard) {
            tunOutput?.write(packet)
        }
        txBytes.addAndGet(packet.size.toLong())
    }

    // An error that means the TUN descriptor itself is gone, not just this packet.
    fun isFatalIoError(e: Exception): Boolean {
        val message = e.message ?: return false
        return listOf("EBADF", "Bad file descriptor", "EIO", "Stream Closed", "Socket closed", "ENODEV")
            .any { message.contains(it, ignoreCase = true) }
    }

    fun isUnreachableError(message: String): Boolean =
        listOf("ENETUNREACH", "EHOSTUNREACH", "unreachable", "No route to host", "ECONNREFUSED", "Connection refused")
            .any { message.contains(it, ignoreCase = true) }

    // The network under the tunnel failed: the connection ends in an error the UI can reconnect
    // from, and the tunnel that no longer carries anything is closed.
    fun handleTunNetworkError(message: String) {
        val current = stateFlow.value
        if (current !is Connected) return
        logWarningWithMetadata("Tunnel network error", mapOf("error" to message))
        transitionState(ConnectionError(VPNServiceError.NetworkUnavailable(message), currentServer))
        scope.launch { CloseTask(this@VpnConnectionController).close() }
    }

    fun onTunDisconnect(reason: String) {
        logWarningWithMetadata("TUN interface lost", mapOf("reason" to reason))
        scope.launch { DisconnectTask(this@VpnConnectionController).disconnect() }
    }

    // The keepalive reports read the tunnel through the handle the service gave.
    fun attachTunnel() {
        val handle = checkNotNull(tunnelHandle) { "No tunnel handle to attach" }
        logDebugWithMetadata("Tunnel handle attached", mapOf("handle" to handle.javaClass.simpleName))
    }

    fun createNetworkStats(): NetworkStats = checkNotNull(tunnelHandle) { "No tunnel handle" }.createNetworkStats()

    fun refreshMetrics() {
        txBytes.set(0)
        bytesIn.set(0)
        packetsIn.set(0)
    }

    // Logs the traffic counters of the live tunnel once a minute.
    fun startTrafficMonitoring() {
        trafficMonitorJob?.cancel()
        trafficMonitorJob = scope.launch {
            while (isActive) {
                delay(60_000)
                logInfoWithMetadata("Tunnel traffic", mapOf("tx_bytes" to txBytes.get(), "bytes_in" to bytesIn.get(),
                    "packets" to packetsIn.get()))
            }
        }
    }

    // Watches the physical network, which the connection was made over, while connected.
    fun startNetworkMonitoring() {
        networkTracker?.stop()
        networkTracker = VpnStateTracker(this).also { it.start() }
    }
}

/** The relay (SR ingress) hosts of the live connection. */
class ExclusionList {
    private val hosts = java.util.concurrent.CopyOnWriteArrayList<String>()

    fun entries(): List<String> = hosts.toList()

    fun set(entries: List<String>) {
        hosts.clear()
        hosts.addAll(entries)
    }
}

/** The addresses of every server of the list, which the tunnel must not carry. */
class ServerIpCache {
    fun cachedIps(): List<String> =
        KoinJavaComponent.get<VpnConfigController>(VpnConfigController::class.java).getManager().servers
            .flatMap { listOf(it.address, it.hostname) }.filter { IpAddressUtils.isValidIpv4(it) }.distinct()
}

/** The link to the running VPN service. */
class VpnAdapter {
    @Volatile var vpnService: com.talvirel.unimobile.vpn.MobileVpnService? = null
}
