package echo

/** The 20-byte little-endian header of an SR-monitor echo reply: a u64 and three u32 fields. */
data class EchoHeader(val timestamp: Long, val sequence: Int, val identifier: Int, val length: Int)
