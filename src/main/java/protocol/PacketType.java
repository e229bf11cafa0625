package protocol;

/**
 * The packet type in byte 0 of every header. The declaration order is part of the protocol: the
 * code dispatches on positions (0 OPEN_REJECT, 1 OPEN_ACK, 3 and 7-10 and 12 data, 11 and 13
 * fragments, 5 heartbeat reply, 6 CLOSE), and {@code AuthUtils.hasSignature} leaves 3 and 7-13
 * unsigned.
 */
public enum PacketType {
    OPEN_REJECT((byte) 0x03),
    OPEN_ACK((byte) 0x02),
    OPEN((byte) 0x01),
    DATA((byte) 0x10),
    PING_RESPONSE((byte) 0x21),
    KEEPALIVE_ACK((byte) 0x31),
    CLOSE((byte) 0x04),
    DATA_ENCRYPTED((byte) 0x11),
    DATA_RELAY((byte) 0x12),
    DATA_RELAY_ENCRYPTED((byte) 0x13),
    DATA_LINK((byte) 0x14),
    FRAGMENT((byte) 0x18),
    DATA_LINK_ENCRYPTED((byte) 0x15),
    FRAGMENT_RELAY((byte) 0x19),
    PING((byte) 0x20),
    KEEPALIVE((byte) 0x30);

    public final byte code;

    PacketType(byte code) {
        this.code = code;
    }
}
