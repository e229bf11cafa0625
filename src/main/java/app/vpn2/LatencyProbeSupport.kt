package app.vpn2

import app.auth.AuthSession
import auth.support.AuthUtils
import com.talvirel.unimobile.vpn.MobileVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import protocol.AuthMethod
import protocol.PacketHeader
import protocol.PacketType
import vpn.state.ServerInfo
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * Measures a server's latency with PINGs to its port (latencyProbe / latencyProbeTimeout); the
 * addresses it resolved are kept for the next probe.
 */
class LatencyProbeSupport(val probeConfig: ProbeConfig = ProbeConfig()) {
    val resolvedAddresses = ConcurrentHashMap<String, InetAddress>()

    class ProbeConfig(val timeoutMs: Long = 3_000)

    fun resolveAddress(host: String): InetAddress? = try {
        InetAddress.getByName(host)
    } catch (e: Exception) {
        null
    }

    // One PING and its reply, checked as the gateway signs it: the round trip in µs and whether it
    // came. No reply, a closed port or a reply that fails the check is (0, false).
    suspend fun singlePing(target: InetAddress, server: ServerInfo, count: Int): Pair<Int, Boolean> = withContext(Dispatchers.IO) {
        try {
            ping(target, server, count)
        } catch (e: Exception) {
            Pair(0, false)
        }
    }

    private fun ping(target: InetAddress, server: ServerInfo, count: Int): Pair<Int, Boolean> =
        DatagramSocket().use { socket ->
            MobileVpnService.instance?.protectUdpSocket(socket)
            socket.soTimeout = probeConfig.timeoutMs.toInt()
            // Connected, so a closed port answers at once (port unreachable) instead of timing out.
            socket.connect(target, server.port)
            val request = AuthUtils.computeSignature(PacketHeader(PacketType.PING, AuthMethod.NONE, (-1).toShort(), count), ByteArray(0))
            val started = System.nanoTime()
            socket.send(DatagramPacket(request, request.size))
            val reply = DatagramPacket(ByteArray(64), 64)
            socket.receive(reply)
            val micros = ((System.nanoTime() - started) / 1000).toInt().coerceAtLeast(1)
            AuthSession.validatePingResponse(reply.data.copyOf(reply.length))
            Pair(micros, true)
        }
}
