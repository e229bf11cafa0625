/*
 * These tests run the whole path from the Flutter channels to a live connection against a loopback
 * gateway. setUp starts MainActivity, calls initialize, listens on the events channel for status
 * updates, and loads a one-server list that points at the gateway's port. Each test sets its
 * routing through the methods channel before connect(), which signs in, connects to server 1 and
 * waits for the connected status. Packets are then written into the current TunDevice, and the
 * outcome is read back from the device or from the gateway's event log.
 */
package dns

import com.talvirel.unimobile.MainActivity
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
import testdata.ServerListFiles
import testdata.await
import testdata.call
import testdata.loopbackGateway

/** The filters and DNS rules as the Dart side sets them, on a connection to the gateway replacement. */
@RunWith(RobolectricTestRunner::class)
class DnsTunnelTest {
    @get:Rule val tmp = TemporaryFolder()
    private val gateway = loopbackGateway()
    private lateinit var dart: DartExecutor
    /**
     * Holds the latest status value from the events channel; connect() polls it until it reads
     * connected.
     */
    @Volatile private var status: Any? = null

    @Before
    fun setUp() {
        dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor
        // initialize has to come before listen and the methods calls, because the events and
        // methods channels only exist after it.
        call("mobile_client/init", "initialize")
        dart.listen("mobile_client/events", null, object : EventChannel.EventSink {
            // Only map events with a status key update the field; any other event is ignored.
            override fun success(event: Any?) { (event as? Map<*, *>)?.get("status")?.let { status = it } }
            override fun error(code: String?, message: String?, details: Any?) {}
            override fun endOfStream() {}
        })
        val list = ServerListFiles.write(tmp.newFile().toPath(), """{"servers": [{"id": "1", "name": "Loopback",
            "hostname": "127.0.0.1", "address": "127.0.0.1", "port": ${gateway.port()}}], "sr_groups": []}""")
        // Server 1 of this list is the one connect() targets later.
        call(METHODS, "reloadServerList", mapOf("domain" to ServerListFiles.DOMAIN, "version" to "1", "file_path" to list.toString()))
    }

    @After
    fun tearDown() = gateway.close()

    @Test
    fun ipFilterReloadGivesTheNextConnectItsRoutes() {
        // In ipfilter mode the inclusive CIDR list from reloadIpFilter becomes routes of the next
        // connection.
        call(METHODS, "setRoutingSettings", mapOf("mode" to "ipfilter"))
        assertEquals(true, call(METHODS, "reloadIpFilter", mapOf("inclusive" to listOf("10.50.0.0/16", "10.60.1.0/24"))))
        connect()
        assertTrue(TunDevice.current().routes.containsAll(listOf("10.50.0.0/16", "10.60.1.0/24")))
        val routes = (call(METHODS, "getInterfaceInfo") as Map<*, *>)["routes"] as List<*>
        assertTrue(routes.toString(), routes.containsAll(listOf("10.50.0.0/16", "10.60.1.0/24")))
        // A bare list instead of a map is refused with an error whose text starts with
        // INVALID_ARGUMENTS.
        assertTrue(call(METHODS, "reloadIpFilter", listOf("10.50.0.0/16")).toString().startsWith("INVALID_ARGUMENTS"))
    }

    @Test
    fun dnsQueriesInTheTunAreBlockedOrSplitByTheRoutingSettings() {
        call(METHODS, "setRoutingSettings", mapOf("block_encrypted_dns_hosts" to listOf("dns.google"),
            "split_dns_enabled" to true, "split_dns_mode" to "custom",
            "split_dns_custom_domains" to listOf("corp.example"), "custom_dns1" to "10.8.0.53"))
        connect()
        val tun = TunDevice.current()
        tun.write(query("dns.google"))
        // The blocked name is answered from inside the tunnel. The low four bits of byte 31 give
        // rcode 3, and the answer comes from the session DNS address 10.66.0.1.
        val answer = tun.read(5_000)
        assertNotNull("no answer in the TUN", answer)
        assertEquals(3, answer!![31].toInt() and 0x0f) // NXDOMAIN
        assertEquals("10.66.0.1", dotted(answer, 12))

        // The TUN stand-in is a stream: one packet at a time.
        tun.write(query("intra.corp.example"))
        // The split name shows up at the gateway as data sent to the custom server, while the
        // other name still goes to the session DNS 10.66.0.1.
        await { gateway.events.any { it.startsWith("DATA alice") && it.endsWith("to 10.8.0.53") } }
        tun.write(query("www.example.org"))
        await { gateway.events.any { it.startsWith("DATA alice") && it.endsWith("to 10.66.0.1") } }
    }

    private fun call(channel: String, method: String, args: Any? = null) = dart.call(channel, method, args)

    private fun connect() {
        call(METHODS, "login", mapOf("username" to "alice", "password" to "wonderland"))
        // connect returns true when the request is accepted, but the connected status arrives
        // later on the events channel, so the helper waits for it.
        assertEquals(true, call(METHODS, "connect", mapOf("server" to "1")))
        await { status == "connected" }
    }

    // A type-A query from the tunnel address to the session's DNS server, without UDP checksum.
    private fun query(name: String): ByteArray {
        val qname = name.split(".").flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } + 0.toByte()
        val p = ByteArray(40 + qname.size + 4)
        p[0] = 0x45; p[8] = 64; p[9] = 17
        DnsEngineCore.ipv4("10.66.0.10")!!.copyInto(p, 12); DnsEngineCore.ipv4("10.66.0.1")!!.copyInto(p, 16)
        // 0x9c40 is source port 40000 and destination port 53 needs only the low byte. The UDP
        // length at byte 25 is written in one byte, which only holds for short names.
        p[20] = 0x9c.toByte(); p[21] = 0x40; p[23] = 53
        p[2] = (p.size shr 8).toByte(); p[3] = p.size.toByte(); p[25] = (p.size - 20).toByte()
        // Query id 0x12 in the high byte, flags 0x0100 so only RD is set, and a question count of
        // 1.
        p[28] = 0x12; p[31] = 0; p[30] = 1; p[33] = 1
        qname.toByteArray().copyInto(p, 40)
        p[p.size - 3] = 1; p[p.size - 1] = 1
        var sum = 0
        // Only the IP header checksum is computed, then folded and inverted into bytes 10-11; the
        // UDP checksum stays 0.
        for (i in 0 until 20 step 2) sum += ((p[i].toInt() and 0xff) shl 8) or (p[i + 1].toInt() and 0xff)
        while (sum shr 16 != 0) sum = (sum and 0xffff) + (sum shr 16)
        p[10] = (sum.inv() shr 8).toByte(); p[11] = sum.inv().toByte()
        return p
    }

    private fun dotted(p: ByteArray, at: Int) = (at until at + 4).joinToString(".") { (p[it].toInt() and 0xff).toString() }

    private companion object {
        const val METHODS = "mobile_client/methods"
    }
}
