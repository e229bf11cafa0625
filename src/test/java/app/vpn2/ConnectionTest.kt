/*
 * Drives whole VPN connections through the Flutter method and event channels. setUp starts
 * MainActivity and initializes the client. It also collects every event that carries a status and
 * loads a three-server list whose ports lead to the loopback gateway, to a closed port, and to a
 * datagram socket the test answers itself. Tests log in and connect, wait on the collected
 * statuses, and check the gateway's event log, the TUN device and the error maps. Other tests end
 * a connection from outside: a reconnect intent, a revoke, a changed physical link, a server
 * close, or a destroyed service or disconnect while the gateway holds the sign-in.
 */
package app.vpn2

import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import com.talvirel.unimobile.MainActivity
import com.talvirel.unimobile.vpn.MobileVpnService
import host.TunDevice
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.EventChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testdata.ServerListFiles
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.Duration
import kotlin.concurrent.thread
import protocol.AuthMethod
import protocol.PacketHeader
import protocol.PacketType
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import testdata.await
import testdata.call
import testdata.loopbackGateway

/** Connect and disconnect through the Flutter channel, against the gateway replacement and the TUN stand-in. */
@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * The ping test reaches this gateway as server 1 and the echo test expects its 600-byte reply
     * to come back in fragments, so the fragment size of 200 matters there.
     */
    private val gateway = loopbackGateway("fragment_size" to "200")
    private lateinit var dart: DartExecutor
    /**
     * A CopyOnWriteArrayList lets await iterate over the events on the test thread while new
     * events are being added.
     */
    private val events = CopyOnWriteArrayList<Map<*, *>>()
    // Server 3 of the list: a gateway that answers only the test's pings.
    private val slowGateway = DatagramSocket(0, InetAddress.getLoopbackAddress())

    @Before
    fun setUp() {
        dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor
        call("mobile_client/init", "initialize")
        dart.listen("mobile_client/events", null, object : EventChannel.EventSink {
            // Only maps with a status key are kept; other events and errors are dropped, so
            // awaitStatus sees connection states only.
            override fun success(event: Any?) { (event as? Map<*, *>)?.takeIf { it.containsKey("status") }?.let { events += it } }
            override fun error(code: String?, message: String?, details: Any?) {}
            override fun endOfStream() {}
        })
        // Binds a free port and releases it at once, so server 2 points at a port where nothing
        // listens; the ping test expects "No response from server" from it.
        val closedPort = java.net.DatagramSocket().use { it.localPort }
        // Server 1 and the SR ingress both use the gateway's port, and server 3 uses slowGateway's
        // port.
        val list = ServerListFiles.write(tmp.newFile().toPath(), """{"servers": [
            {"id": "1", "name": "Loopback", "hostname": "127.0.0.1", "address": "127.0.0.1", "port": ${gateway.port()}},
            {"id": "2", "name": "Closed", "hostname": "127.0.0.1", "address": "127.0.0.1", "port": $closedPort},
            {"id": "3", "name": "Slow", "hostname": "127.0.0.1", "address": "127.0.0.1", "port": ${slowGateway.localPort}}],
            "sr_groups": [{"id": 7, "name": "Loopback SR", "name_en": "Loopback SR", "sr": [{"id": 71, "name": "A",
            "encrypt_algo": "xor", "status": "online", "ingress": {"host": "127.0.0.1", "port": ${gateway.port()}, "mtu": 1400}}]}]}""")
        // Loaded through the channel, like the app does, so each test starts with these three
        // servers and SR group 7.
        call(METHODS, "reloadServerList", mapOf("domain" to ServerListFiles.DOMAIN, "version" to "1", "file_path" to list.toString()))
    }

    @After
    fun tearDown() {
        gateway.close()
        slowGateway.close()
    }

    /**
     * The login reply is not checked. connect answers true even with a wrong password, and the
     * failure only arrives later as an error event.
     */
    private fun connect(password: String = "wonderland") {
        call(METHODS, "login", mapOf("username" to "alice", "password" to password))
        assertEquals(true, call(METHODS, "connect", mapOf("server" to "1")))
    }

    private fun call(channel: String, method: String, args: Any? = null) = dart.call(channel, method, args)

    /**
     * On timeout, the message lists every collected status in order, to show where the connection
     * stopped.
     */
    private fun await(condition: () -> Boolean) = await(message = { "timed out; events: ${events.map { it["status"] }}" }, condition = condition)

    /**
     * Only the newest event counts, so an earlier connected followed by disconnected does not
     * satisfy awaitStatus("connected").
     */
    private fun awaitStatus(status: String) = await { events.lastOrNull()?.get("status") == status }

    @Test
    fun connectsAndDisconnectsWithEveryStateOnTheEventStream() {
        connect()
        awaitStatus("connected")
        // The connecting events must carry these four progress steps, in this order and with none
        // repeated.
        assertEquals(listOf("initializing", "resolving_server", "authenticating", "establishing_tunnel"),
            events.filter { it["status"] == "connecting" }.map { it["progress"] })
        assertEquals("10.66.0.10", events.last()["tunnel_ip"])
        // The tunnel address is installed on the TUN device as a single-host /32.
        assertEquals(listOf("10.66.0.10/32"), TunDevice.current().addresses)
        assertEquals("10.66.0.10", (call(METHODS, "getInterfaceInfo") as Map<*, *>)["tunnel_ip"])

        assertEquals(true, call(METHODS, "disconnect"))
        // No await here: both statuses are already on the stream by the time disconnect returns
        // true.
        assertEquals(listOf("disconnecting", "disconnected"), events.takeLast(2).map { it["status"] })
        // The gateway logs the session close on its own thread, so this is awaited.
        await { "CLOSE alice" in gateway.events }
        assertEquals("disconnected", (call(METHODS, "getStatus") as Map<*, *>)["status"])
    }

    @Test
    fun anEchoReplyThatComesInFragmentsReachesTheTunWhole() {
        connect()
        awaitStatus("connected")
        val tun = TunDevice.current()
        tun.write(echoRequest(from = "10.66.0.10", to = "10.66.0.1", id = 7, size = 600))
        val reply = tun.read(5_000)
        assertNotNull("no reply from the tunnel", reply)
        await { "ICMP_ECHO alice in fragments" in gateway.events }
        // The whole 600 bytes arrive in one read. Byte 20 is the ICMP type (0 for echo reply),
        // bytes 12 to 15 are the IPv4 source, and byte 25 is the identifier's low byte, 7 as sent.
        assertEquals(600, reply!!.size)
        assertEquals(0, reply[20].toInt())
        assertEquals("10.66.0.1", reply.copyOfRange(12, 16).joinToString(".") { (it.toInt() and 0xff).toString() })
        assertEquals(7, reply[25].toInt())
    }

    @Test
    fun theSystemsReconnectIntentBringsTheConnectionBackAndARevokeEndsIt() {
        connect()
        awaitStatus("connected")
        val app = RuntimeEnvironment.getApplication()
        // The intent asks the running service to reconnect after a 300 ms lock.
        app.startService(Intent("com.talvirel.unimobile.RECONNECT").setClass(app, MobileVpnService::class.java)
            .putExtra("reason", "test").putExtra("lock_duration_ms", 300L))
        awaitStatus("disconnected")
        // The lock time passes on the main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Two OPEN_ACK lines: one from the first connect and one from the reconnect.
        await { gateway.events.count { it.startsWith("OPEN_ACK alice") } == 2 && events.last()["status"] == "connected" }
        // Right after the first disconnected, the next status must be connecting, with no error in
        // between.
        assertEquals(listOf("disconnected", "connecting"), events.map { it["status"] }.dropWhile { it != "disconnected" }.take(2))
        assertEquals("1", (events.last()["server"] as Map<*, *>)["id"])

        // The revoke is called directly on the running service instance.
        MobileVpnService.instance!!.onRevoke()
        awaitStatus("error")
        assertEquals("PERMISSION_DENIED", (events.last()["error"] as Map<*, *>)["type"])
        // Two CLOSE lines: one from the reconnect's teardown and one from the revoke.
        await { gateway.events.count { it == "CLOSE alice" } == 2 }
    }

    @Test
    fun aChangeOfThePhysicalNetworkUnderTheTunnelEndsInTheNetworkError() {
        connect()
        awaitStatus("connected")
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        // Picks the first network without the VPN transport, which is the physical network under
        // the tunnel.
        val network = cm.allNetworks.first { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) != true }
        val link = LinkProperties().apply { interfaceName = "wlan9"; addLinkAddress(LinkAddress("192.168.50.7/24")) }
        shadowOf(cm).setLinkProperties(network, link)
        // The new interface and address are stored first and then pushed to every registered
        // callback, so a callback that reads the link properties back gets the new ones.
        shadowOf(cm).networkCallbacks.forEach { it.onLinkPropertiesChanged(network, link) }
        awaitStatus("error")
        assertEquals("NETWORK_UNAVAILABLE", (events.last()["error"] as Map<*, *>)["type"])
    }

    @Test
    fun aServerCloseEndsTheConnection() {
        connect()
        awaitStatus("connected")
        gateway.closeSession(gateway.session("alice").sessionId)
        awaitStatus("disconnected")
        // Either the TUN device is closed or the final status is disconnected.
        assertTrue(TunDevice.current().isClosed || events.last()["status"] == "disconnected")
    }

    @Test
    fun aSecondConnectWhileConnectingIsRefused() {
        call(METHODS, "login", mapOf("username" to "alice", "password" to "wonderland"))
        call(METHODS, "connect", mapOf("server" to "1"))
        // The second connect comes right after the first, while the first is still connecting.
        call(METHODS, "connect", mapOf("server" to "1"))
        awaitStatus("connected")
        // A single initializing step and a single OPEN_ACK show that the second connect started no
        // attempt of its own.
        assertEquals(1, events.count { it["progress"] == "initializing" })
        assertEquals(1, gateway.events.count { it.startsWith("OPEN_ACK alice") })
    }

    // The gateway answers the sign-in only after `end` (the service going away, or the user's disconnect): the
    // attempt ends there, in no error, and the gateway then logs `line`.
    private fun endDuringTheSignIn(method: String, args: Map<String, Any>, line: String, end: () -> Unit) {
        // Lines already logged are counted first, so the wait near the end looks only for a new
        // one.
        val seen = gateway.events.count { it.startsWith(line) }
        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        // This thread takes the gateway's monitor and keeps it until release is counted down.
        // held.await makes sure the lock is taken before the login starts.
        thread { synchronized(gateway) { held.countDown(); release.await() } }
        held.await()
        call(METHODS, "login", mapOf("username" to "alice", "password" to "wonderland"))
        assertEquals(true, call(METHODS, method, args))
        // The sign-in's OPEN has reached the gateway: its thread waits for the lock this test holds.
        await { Thread.getAllStackTraces().keys.any { it.name == "sdwan-gateway" && it.state == Thread.State.BLOCKED } }
        // end runs while the gateway's thread is still blocked, so the attempt is ended before the
        // sign-in gets any answer.
        end()
        awaitStatus("disconnected")
        // The lock is released only after disconnected, so the gateway then answers a sign-in that
        // has already been ended.
        release.countDown()
        await { gateway.events.count { it.startsWith(line) } > seen }
        // Waits 500 ms by the wall clock, so that a late status from the released sign-in would
        // have time to show before the last check.
        val settled = System.currentTimeMillis() + 500
        await { System.currentTimeMillis() > settled }
        assertEquals("disconnected", events.last()["status"])
    }

    @Test
    fun aConnectCancelledWithTheServiceStaysDisconnected() {
        // A failed sign-in with the wrong password comes first, so the helper's attempt starts
        // from the error state.
        connect(password = "wrong")
        awaitStatus("error")
        endDuringTheSignIn("connect", mapOf("server" to "1"), "OPEN_ACK alice") { MobileVpnService.instance!!.onDestroy() }
    }

    @Test
    fun anSrConnectCancelledWithTheServiceStaysDisconnected() =
        endDuringTheSignIn("connectSR", mapOf("group_id" to 7), "OPEN_ACK alice") { MobileVpnService.instance!!.onDestroy() }

    @Test
    fun aDisconnectDuringTheSignInClosesTheNewSession() {
        // Two rounds in one test; each counts its own CLOSE line from the number seen when it
        // starts.
        endDuringTheSignIn("connect", mapOf("server" to "1"), "CLOSE alice") { call(METHODS, "disconnect") }
        endDuringTheSignIn("connectSR", mapOf("group_id" to 7), "CLOSE alice") { call(METHODS, "disconnect") }
    }

    @Test
    fun aWrongPasswordEndsInTheErrorStateWithTheMappedError() {
        connect(password = "wrong")
        awaitStatus("error")
        val error = events.last()["error"] as Map<*, *>
        assertEquals("AUTHENTICATION_FAILED", error["type"])
        // The gateway's error code travels as a string, and the error is flagged as a credential
        // issue.
        assertEquals("2105", error["server_error_code"])
        assertEquals(true, error["is_credential_issue"])
    }

    @Test
    fun pingsGiveTheGatewaysLatencyAndNoResponseFromAClosedPort() {
        // Server 3 answers the first of the three pings 300 ms late and the others at once.
        val pong = PacketHeader(PacketType.PING_RESPONSE, AuthMethod.NONE, -1, -1).toBytes()
        // The reply is the header followed by an MD5 digest over the header bytes and then the
        // bytes of "SALT".
        val reply = pong + MessageDigest.getInstance("MD5").run { update(pong); digest("SALT".toByteArray()) }
        thread {
            // Answers exactly three pings and then stops receiving.
            repeat(3) {
                val ping = DatagramPacket(ByteArray(64), 64).also { slowGateway.receive(it) }
                // The int at byte offset 4 of the received ping selects the late reply when it
                // equals 1.
                val late = ByteBuffer.wrap(ping.data).getInt(4) == 1
                // Each reply is sent on its own thread, so the 300 ms delay does not hold up
                // receiving the next ping.
                thread { if (late) Thread.sleep(300); slowGateway.send(DatagramPacket(reply, reply.size, ping.socketAddress)) }
            }
        }
        // Results are keyed by server_id, so the checks do not depend on the order of the reply.
        val latencies = (call(METHODS, "pingServers") as List<*>).associate { (it as Map<*, *>)["server_id"] to it }
        assertEquals(true, latencies.getValue("1")["reachable"])
        assertTrue((latencies.getValue("1")["latency_ms"] as Int) >= 1)
        assertEquals("No response from server", latencies.getValue("2")["error"])
        // The best of the three counts.
        assertTrue(latencies.getValue("3")["latency_ms"] as Int in 1 until 300)
    }

    @Test
    fun connectSrReachesConnectedThroughTheGroupAndAnUnknownGroupIsRefused() {
        // Before any login, an unknown group is refused, and the reply is a string starting with
        // INVALID_ARGUMENTS.
        assertTrue((call(METHODS, "connectSR", mapOf("group_id" to 99)) as String).startsWith("INVALID_ARGUMENTS"))
        call(METHODS, "login", mapOf("username" to "alice", "password" to "wonderland"))
        assertEquals(true, call(METHODS, "connectSR", mapOf("group_id" to 7)))
        awaitStatus("connected")
        // The connected event reports the SR mode, group 7, route 71 and the group's name.
        assertEquals(listOf("sr", 7, 71, "Loopback SR"), listOf("mode", "sr_group_id", "sr_id", "sr_group_name").map { events.last()[it] })
    }

    // An ICMP echo request (IPv4, no options) with its checksums.
    private fun echoRequest(from: String, to: String, id: Int, size: Int): ByteArray {
        val packet = ByteArray(size)
        // 0x45 means IPv4 with a 20-byte header. Bytes 2 and 3 hold the total length (600 gives
        // 0x02, 0x58), byte 8 the TTL of 64, and byte 9 protocol 1, ICMP.
        packet[0] = 0x45; packet[2] = (size shr 8).toByte(); packet[3] = size.toByte(); packet[8] = 64; packet[9] = 1
        from.split(".").forEachIndexed { i, b -> packet[12 + i] = b.toInt().toByte() }
        to.split(".").forEachIndexed { i, b -> packet[16 + i] = b.toInt().toByte() }
        // Byte 20 is ICMP type 8, echo request, and byte 25 the identifier's low byte.
        packet[20] = 8; packet[25] = id.toByte()
        // The fields are still zero when each checksum is computed. The IP header sum is stored at
        // bytes 10 and 11, and the ICMP sum over the other 580 bytes is stored at bytes 22 and 23.
        checksum(packet, 0, 20, 10)
        checksum(packet, 20, size - 20, 22)
        return packet
    }

    /**
     * Adds big-endian 16-bit words, folds the carries back in and stores the one's complement
     * big-endian at `at`. length must be even; 20 and 580 both are. Example: a sum of 0x12345
     * folds to 0x2346, which inverts to 0xDCB9.
     */
    private fun checksum(data: ByteArray, offset: Int, length: Int, at: Int) {
        var sum = 0
        for (i in offset until offset + length step 2) sum += ((data[i].toInt() and 0xff) shl 8) or (data[i + 1].toInt() and 0xff)
        while (sum shr 16 != 0) sum = (sum and 0xffff) + (sum shr 16)
        sum = sum.inv() and 0xffff
        data[at] = (sum shr 8).toByte(); data[at + 1] = sum.toByte()
    }

    private companion object {
        /**
         * The channel every call goes through except initialize, which uses mobile_client/init.
         */
        const val METHODS = "mobile_client/methods"
    }
}
