package echo

/** The srmon_pkt block of an SR-monitor echo reply (little-endian: u8, u8, u16, u32, u32). */
data class SrmonPacket(val type: Byte, val flags: Byte, val hop: Short, val sentTime: Int, val receivedTime: Int)
