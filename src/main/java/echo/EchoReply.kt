package echo

/** An SR-monitor echo reply: its header, the SR id after the "SRID" magic, and the srmon_pkt block. */
data class EchoReply(val header: EchoHeader, val srid: Int, val packet: SrmonPacket)
