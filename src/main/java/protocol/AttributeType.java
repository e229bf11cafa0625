package protocol;

/**
 * A TLV attribute of OPEN and OPEN_ACK. Positions 2 (MTU), 3 (IP), 4 (DNS), 5 (GATEWAY) and 7
 * (ENCRYPT) are read by position in {@code AuthSession.applyAttributes}; AUTH_VERIFY's code 15 is
 * the one an OPEN_REJECT trailer carries.
 */
public enum AttributeType {
    USERNAME((byte) 0x02),
    PASSWORD((byte) 0x03),
    MTU((byte) 0x04),
    IP((byte) 0x05),
    DNS((byte) 0x06),
    GATEWAY((byte) 0x07),
    LINK((byte) 0x08),
    ENCRYPT((byte) 0x09),
    AUTH_VERIFY((byte) 0x0f);

    public final byte code;

    AttributeType(byte code) {
        this.code = code;
    }
}
