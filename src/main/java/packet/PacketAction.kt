package packet

/** What the tunnel does with a packet read from the TUN after the DNS engine has seen it. */
enum class PacketAction {
    /** Forwarded to the tunnel (as it stands in the array handed in). */
    PASSTHROUGH,

    /** Answered locally: [PacketResult.packet] is written back into the TUN. */
    MODIFIED,

    /** Neither forwarded nor answered. */
    DROP,
}

/** The answer of `processPacket`: the action and, for [PacketAction.MODIFIED], the packet to write back. */
class PacketResult(val action: PacketAction, val packet: ByteArray? = null)
