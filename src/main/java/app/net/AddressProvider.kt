package app.net

import com.talvirel.unimobile.vpn.MobileVpnService
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * The connection's UDP socket to the gateway: connected to one address and port and protected from
 * the tunnel through the running service, so its own packets never loop back into the TUN.
 */
class AddressProvider(private val address: InetAddress, val port: Int) {
    lateinit var udpSocket: DatagramSocket
        private set
    @Volatile private var protected = false

    fun connect(): Result<Unit> = runCatching {
        val socket = DatagramSocket()
        protected = MobileVpnService.instance?.protectUdpSocket(socket) ?: false
        socket.connect(address, port)
        udpSocket = socket
    }

    fun currentAddress(): InetAddress = address

    fun isProtected(): Boolean = protected

    fun isConnected(): Boolean = ::udpSocket.isInitialized && udpSocket.isConnected && !udpSocket.isClosed

    // Blocks until a datagram arrives. A closed or failing socket throws its SocketException.
    fun nextPacket(): Result<ByteArray> {
        val buffer = ByteArray(65535)
        val packet = DatagramPacket(buffer, buffer.size)
        udpSocket.receive(packet)
        return Result.success(buffer.copyOf(packet.length))
    }

    fun send(data: ByteArray): Result<Unit> = runCatching { udpSocket.send(DatagramPacket(data, data.size)) }

    fun close() {
        if (::udpSocket.isInitialized) udpSocket.close()
    }
}
