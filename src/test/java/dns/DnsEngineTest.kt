package dns

import android.app.Application
import app.routing.RoutingConfigStore
import com.talvirel.unimobile.dns.DnsParseException
import dnsconfig.DnsConfig
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import org.koin.dsl.module
import packet.PacketAction
import service.ServiceEngine
import vpn.config.FunctionDispatcher

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DnsEngineTest {
    /**
     * The store, config and state are the very objects the engine is built from, so settings() and
     * applySession change what the engine sees.
     */
    private val store = RoutingConfigStore()
    private val dnsConfig = DnsConfig()
    private val state = DnsEngineState()
    private val engine = DnsEngine(DnsEngineCore(), state, dnsConfig, store)

    /**
     * Fails the test at once if the store rejects the map.
     */
    private fun settings(vararg pairs: Pair<String, Any?>) = assertTrue(store.updateFromSettings(mapOf(*pairs)))

    @Test
    fun splitDnsNameGoesToTheCustomServerAndItsAnswerComesBackFromTheTunnelDns() {
        settings("split_dns_enabled" to true, "split_dns_mode" to "custom",
            "split_dns_custom_domains" to listOf("corp.example"), "custom_dns1" to "10.8.0.53")
        state.applySession("10.0.0.1", 53, false)

        // Mixed case still matches corp.example. The destination at bytes 16-19 is rewritten to
        // the custom server, and both checksums are recomputed.
        val split = query("Intra.CORP.example", id = 0x1234)
        assertEquals(PacketAction.PASSTHROUGH, engine.processPacket(split).action)
        assertArrayEquals(ip("10.8.0.53"), split.copyOfRange(16, 20))
        assertChecksums(split)

        // A name outside the split list passes through with every byte unchanged.
        val other = query("www.example.org", id = 0x2222)
        val before = other.copyOf()
        assertEquals(PacketAction.PASSTHROUGH, engine.processPacket(other).action)
        assertArrayEquals(before, other)

        // The custom server's answer is given the address the query was sent to.
        val answer = reply(split)
        assertTrue(engine.restoreReply(answer))
        assertArrayEquals(ip("10.0.0.1"), answer.copyOfRange(12, 16))
        assertChecksums(answer)
        // A reply to a query that was never redirected is left alone, so restoreReply returns
        // false.
        assertEquals(false, engine.restoreReply(reply(other)))
    }

    @Test
    fun shutdownEndsTheSessionOfTheEngineTheServiceModuleBuilds() {
        // Builds the objects from two FunctionDispatcher modules and takes the store,
        // ServiceEngine, DnsSettings and DnsEngineState from that one graph. A session set through
        // one of them is therefore seen by the others. stopKoin in the finally block keeps the
        // global context out of other tests.
        @Suppress("UNCHECKED_CAST")
        val koin = startKoin {
            modules(module(false, FunctionDispatcher(19) as Module.() -> Unit), module(false, FunctionDispatcher(22) as Module.() -> Unit))
        }.koin
        try {
            assertTrue(koin.get<RoutingConfigStore>().updateFromSettings(mapOf("split_dns_enabled" to true,
                "split_dns_mode" to "custom", "split_dns_custom_domains" to listOf("corp.example"), "custom_dns1" to "10.8.0.53")))
            koin.get<ServiceEngine>().applySession("10.0.0.1", 53, false)
            val split = query("a.corp.example")
            koin.get<dnsconfig.DnsSettings>().processPacket(split)
            // After shutdown the state's host is null, and the answer to the query redirected just
            // before is no longer restored.
            util.DnsQuery.shutdown()
            assertEquals(null, koin.get<DnsEngineState>().host)
            assertEquals(false, koin.get<dnsconfig.DnsSettings>().restoreReply(reply(split)))
        } finally {
            stopKoin()
        }
    }

    @Test
    fun serverModeSplitsTheReloadedDomainRules() {
        settings("split_dns_enabled" to true, "split_dns_mode" to "server", "custom_dns1" to "10.8.0.53",
            "split_dns_custom_domains" to listOf("other.example"))
        service.ServiceEngine(DnsRoutes(), dnsConfig, state).reloadDomainFilter(mapOf("domains" to listOf("*.filtered.example")))
        val hit = query("a.filtered.example")
        engine.processPacket(hit)
        assertArrayEquals(ip("10.8.0.53"), hit.copyOfRange(16, 20))
        val miss = query("other.example")
        engine.processPacket(miss)
        assertArrayEquals(ip("10.0.0.1"), miss.copyOfRange(16, 20))
    }

    @Test
    fun blockedEncryptedDnsHostIsAnsweredNxdomainUnlessOverriddenOff() {
        // With no override setting, a query for a blocked host gets a local answer instead of
        // passing on.
        settings("block_encrypted_dns_hosts" to listOf("dns.google"))
        val q = query("dns.google", id = 0x4321)
        val result = engine.processPacket(q)
        assertEquals(PacketAction.MODIFIED, result.action)
        val a = result.packet!!
        // The answer swaps the addresses, keeps the query id 0x4321, and copies the question
        // section from byte 40 onward unchanged.
        assertArrayEquals(ip("10.0.0.1"), a.copyOfRange(12, 16))
        assertArrayEquals(ip("10.0.0.2"), a.copyOfRange(16, 20))
        assertEquals(0x43, a[28].toInt() and 0xff)
        assertEquals(0x8183, u16(a, 30)) // response, RD, RA, NXDOMAIN
        assertArrayEquals(q.copyOfRange(40, q.size), a.copyOfRange(40, a.size))
        assertChecksums(a)

        // With block_encrypted_dns_override false, the same host is no longer answered locally and
        // passes through.
        settings("block_encrypted_dns_hosts" to listOf("dns.google"), "block_encrypted_dns_override" to false)
        assertEquals(PacketAction.PASSTHROUGH, engine.processPacket(query("dns.google")).action)
    }

    @Test
    fun malformedQueriesRaiseDnsParseExceptionAndAreDropped() {
        val good = query("example.com")
        // Dropping the last three bytes cuts the question's type and class. fixLengths keeps the
        // IP and UDP headers consistent, so only the DNS content is wrong.
        val truncated = good.copyOf(good.size - 3).also { fixLengths(it) }
        // Setting the QR bit marks the packet as a response, which readQuery rejects.
        val response = good.copyOf().also { it[30] = (it[30].toInt() or 0x80).toByte() }
        // A name that points at itself.
        val loop = good.copyOf(40 + 6).also { it[40] = 0xc0.toByte(); it[41] = 12; fixLengths(it) }
        for (bad in listOf(truncated, response, loop)) {
            try {
                DnsEngineCore().readQuery(bad)
                throw AssertionError("no DnsParseException")
            } catch (expected: DnsParseException) {
            }
            assertEquals(PacketAction.DROP, engine.processPacket(bad).action)
        }
        // Not DNS at all: passes through.
        val tcp = good.copyOf().also { it[9] = 6 }
        assertEquals(PacketAction.PASSTHROUGH, engine.processPacket(tcp).action)
    }

    // An IPv4/UDP query from 10.0.0.2:40000 to 10.0.0.1:53, type A, RD set.
    private fun query(name: String, id: Int = 1): ByteArray {
        // Each label becomes a length byte followed by its bytes, and the name ends with a zero
        // byte: "a.b" gives 1 'a' 1 'b' 0.
        val qname = name.split(".").flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } + 0.toByte()
        // 20 bytes of IP header, 8 of UDP header and 12 of DNS header come before the name, and
        // QTYPE and QCLASS take the last 4.
        val p = ByteArray(40 + qname.size + 4)
        // 0x45 means IPv4 with a five-word header; TTL is 64 and protocol 17 is UDP.
        p[0] = 0x45; p[8] = 64; p[9] = 17
        ip("10.0.0.2").copyInto(p, 12); ip("10.0.0.1").copyInto(p, 16)
        put16(p, 20, 40000); put16(p, 22, 53)
        // Flags 0x0100 set only RD, and the question count is 1.
        put16(p, 28, id); put16(p, 30, 0x0100); put16(p, 32, 1)
        qname.toByteArray().copyInto(p, 40)
        put16(p, p.size - 4, 1); put16(p, p.size - 2, 1)
        fixLengths(p)
        return p
    }

    // What the server a query went to answers: addresses and ports swapped, QR set.
    private fun reply(q: ByteArray): ByteArray {
        val r = q.copyOf()
        q.copyInto(r, 12, 16, 20); q.copyInto(r, 16, 12, 16)
        q.copyInto(r, 20, 22, 24); q.copyInto(r, 22, 20, 22)
        r[30] = (r[30].toInt() or 0x80).toByte()
        fixLengths(r)
        return r
    }

    private fun fixLengths(p: ByteArray) {
        // Writes the IP total length and the UDP length, then fills each checksum over data with
        // that field zeroed first. The UDP sum also takes in the pseudo-header.
        put16(p, 2, p.size); put16(p, 24, p.size - 20)
        put16(p, 10, 0); put16(p, 10, sum(p, 0, 20, 0).inv() and 0xffff)
        put16(p, 26, 0); put16(p, 26, sum(p, 20, p.size - 20, pseudo(p)).inv() and 0xffff)
    }

    private fun assertChecksums(p: ByteArray) {
        // A header with a correct checksum in place sums to 0xffff in ones' complement.
        assertEquals(0xffff, sum(p, 0, 20, 0))
        assertEquals(0xffff, sum(p, 20, p.size - 20, pseudo(p)))
    }

    /**
     * Pseudo-header start value: protocol 17, the UDP length, and the source and destination
     * addresses taken as four 16-bit words.
     */
    private fun pseudo(p: ByteArray) = 17L + (p.size - 20) + (12 until 20 step 2).sumOf { u16(p, it).toLong() }

    private fun sum(p: ByteArray, off: Int, len: Int, start: Long): Int {
        var s = start
        // An odd last byte counts as the high byte of a final word, with a zero low byte.
        for (i in off until off + len step 2) s += if (i + 1 < off + len) u16(p, i) else (p[i].toInt() and 0xff) shl 8
        // Folds carries above bit 15 back into the low word until none remain.
        while (s shr 16 != 0L) s = (s and 0xffff) + (s shr 16)
        return s.toInt()
    }

    private fun ip(text: String) = DnsEngineCore.ipv4(text)!!
    private fun u16(p: ByteArray, o: Int) = ((p[o].toInt() and 0xff) shl 8) or (p[o + 1].toInt() and 0xff)
    private fun put16(p: ByteArray, o: Int, v: Int) { p[o] = (v shr 8).toByte(); p[o + 1] = v.toByte() }
}
