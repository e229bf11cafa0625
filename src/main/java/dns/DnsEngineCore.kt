package dns

import com.talvirel.unimobile.dns.DnsParseException

/**
 * The DNS engine's wire work: finds a DNS query (RFC 1035) in an IPv4/UDP packet read from the TUN,
 * builds the blocking answer for one, and moves a packet's address and port (IPv4 and UDP checksums
 * kept right).
 */
class DnsEngineCore {

    /** One query: where it goes and comes from, its ID and its first question. */
    class Query(
        val srcIp: ByteArray,
        val dstIp: ByteArray,
        val srcPort: Int,
        val dstPort: Int,
        val dnsOffset: Int,
        val id: Int,
        val flags: Int,
        /** Lower case, without the trailing dot. */
        val name: String,
        /** Packet offset just past the first question. */
        val questionEnd: Int,
    )

    /**
     * Returns the query in [packet], or null when the packet is not IPv4/UDP to port 53. A DNS
     * payload that is not a well-formed query raises [DnsParseException].
     */
    @Throws(DnsParseException::class)
    fun readQuery(packet: ByteArray): Query? {
        val udp = udpOffset(packet) ?: return null
        if (u16(packet, udp + 2) != DNS_PORT) return null
        val end = minOf(packet.size, udp + u16(packet, udp + 4))
        return parseQuery(packet, udp, end)
    }

    /** RFC 1035 §4.1: the 12-byte header, then the first question (QNAME, QTYPE, QCLASS). */
    private fun parseQuery(packet: ByteArray, udp: Int, end: Int): Query {
        val dnsOffset = udp + 8
        if (end - dnsOffset < 12) throw DnsParseException("DNS message shorter than its header")
        val flags = u16(packet, dnsOffset + 2)
        if (flags and 0x8000 != 0) throw DnsParseException("DNS message is a response, not a query")
        if (u16(packet, dnsOffset + 4) == 0) throw DnsParseException("DNS query has no question")
        val labels = ArrayList<String>()
        var pos = dnsOffset + 12
        var questionEnd = -1
        var nameLength = 0
        var jumps = 0
        while (true) {
            if (pos >= end) throw DnsParseException("DNS name runs past the message")
            val len = packet[pos].toInt() and 0xff
            when (len and 0xc0) {
                0x00 -> {
                    if (len == 0) {
                        if (questionEnd < 0) questionEnd = pos + 1
                        break
                    }
                    if (pos + 1 + len > end) throw DnsParseException("DNS label runs past the message")
                    nameLength += len + 1
                    if (nameLength > 255) throw DnsParseException("DNS name longer than 255 octets")
                    labels.add(String(packet, pos + 1, len, Charsets.ISO_8859_1).lowercase())
                    pos += len + 1
                }
                0xc0 -> {
                    if (pos + 1 >= end) throw DnsParseException("DNS pointer runs past the message")
                    if (++jumps > MAX_JUMPS) throw DnsParseException("DNS name pointers loop")
                    if (questionEnd < 0) questionEnd = pos + 2
                    val target = dnsOffset + (((len and 0x3f) shl 8) or (packet[pos + 1].toInt() and 0xff))
                    if (target >= pos || target < dnsOffset + 12) throw DnsParseException("DNS pointer does not point back")
                    pos = target
                }
                else -> throw DnsParseException("Unknown DNS label type")
            }
        }
        if (questionEnd + 4 > end) throw DnsParseException("DNS question has no type and class")
        return Query(
            srcIp = packet.copyOfRange(12, 16),
            dstIp = packet.copyOfRange(16, 20),
            srcPort = u16(packet, udp),
            dstPort = u16(packet, udp + 2),
            dnsOffset = dnsOffset,
            id = u16(packet, dnsOffset),
            flags = flags,
            name = labels.joinToString("."),
            questionEnd = questionEnd + 4,
        )
    }

    /**
     * The answer that makes [query] not resolve: an IPv4/UDP packet from the server the query was
     * sent to, back to its sender, carrying the question with NXDOMAIN (RCODE 3).
     */
    fun blockedAnswer(packet: ByteArray, query: Query): ByteArray {
        val question = packet.copyOfRange(query.dnsOffset + 12, query.questionEnd)
        val dnsLength = 12 + question.size
        val out = ByteArray(28 + dnsLength)
        out[0] = 0x45
        put16(out, 2, out.size)
        put16(out, 6, 0x4000)
        out[8] = 64
        out[9] = UDP
        query.dstIp.copyInto(out, 12)
        query.srcIp.copyInto(out, 16)
        put16(out, 20, query.dstPort)
        put16(out, 22, query.srcPort)
        put16(out, 24, 8 + dnsLength)
        put16(out, 28, query.id)
        // QR, the query's opcode and RD, RA, RCODE 3 (name error).
        put16(out, 30, 0x8000 or (query.flags and 0x7900) or 0x0080 or 3)
        put16(out, 32, 1)
        question.copyInto(out, 40)
        fixChecksums(out, true)
        return out
    }

    /** Sets the destination address and port of an IPv4/UDP [packet] in place. */
    fun setDestination(packet: ByteArray, ip: ByteArray, port: Int) {
        val udpChecksum = u16(packet, ipHeaderLength(packet) + 6) != 0
        ip.copyInto(packet, 16)
        put16(packet, ipHeaderLength(packet) + 2, port)
        fixChecksums(packet, udpChecksum)
    }

    /** Sets the source address and port of an IPv4/UDP [packet] in place. */
    fun setSource(packet: ByteArray, ip: ByteArray, port: Int) {
        val udpChecksum = u16(packet, ipHeaderLength(packet) + 6) != 0
        ip.copyInto(packet, 12)
        put16(packet, ipHeaderLength(packet), port)
        fixChecksums(packet, udpChecksum)
    }

    /** The UDP header's offset when [packet] is a whole IPv4/UDP packet, else null. */
    fun udpOffset(packet: ByteArray): Int? {
        if (packet.size < 28 || (packet[0].toInt() shr 4) != 4 || packet[9] != UDP) return null
        val ihl = ipHeaderLength(packet)
        if (ihl < 20 || packet.size < ihl + 8) return null
        // Only a first fragment carries the UDP header; later fragments are plain data.
        if (u16(packet, 6) and 0x1fff != 0) return null
        return ihl
    }

    private fun ipHeaderLength(packet: ByteArray) = (packet[0].toInt() and 0x0f) * 4

    // A packet whose sender used no UDP checksum (zero, RFC 768) keeps none.
    private fun fixChecksums(packet: ByteArray, udpChecksum: Boolean) {
        val ihl = ipHeaderLength(packet)
        put16(packet, 10, 0)
        put16(packet, 10, checksum(packet, 0, ihl, 0))
        if (!udpChecksum) return
        val udpLength = minOf(u16(packet, ihl + 4), packet.size - ihl)
        put16(packet, ihl + 6, 0)
        var pseudo = UDP.toLong() + udpLength
        for (i in 12 until 20 step 2) pseudo += u16(packet, i)
        val sum = checksum(packet, ihl, udpLength, pseudo)
        put16(packet, ihl + 6, if (sum == 0) 0xffff else sum)
    }

    private fun checksum(data: ByteArray, offset: Int, length: Int, initial: Long): Int {
        var sum = initial
        var i = offset
        while (i + 1 < offset + length) {
            sum += u16(data, i)
            i += 2
        }
        if (i < offset + length) sum += (data[i].toInt() and 0xff) shl 8
        while (sum shr 16 != 0L) sum = (sum and 0xffff) + (sum shr 16)
        return sum.toInt().inv() and 0xffff
    }

    private fun u16(data: ByteArray, offset: Int) =
        ((data[offset].toInt() and 0xff) shl 8) or (data[offset + 1].toInt() and 0xff)

    private fun put16(data: ByteArray, offset: Int, value: Int) {
        data[offset] = (value shr 8).toByte()
        data[offset + 1] = value.toByte()
    }

    companion object {
        const val DNS_PORT = 53

        /** The four bytes of a dotted IPv4 address, or null when [text] is not one. */
        fun ipv4(text: String?): ByteArray? {
            val parts = text?.split(".") ?: return null
            if (parts.size != 4 || parts.any { part -> part.length !in 1..3 || !part.all { it.isDigit() } || part.toInt() > 255 }) return null
            return ByteArray(4) { parts[it].toInt().toByte() }
        }
        private const val UDP: Byte = 17
        private const val MAX_JUMPS = 16
    }
}
