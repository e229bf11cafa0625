package protocol;

/** The payload encryption in byte 1 of every header and in the ENCRYPT attribute. */
public enum AuthMethod {
    NONE((byte) 0x00),
    XOR((byte) 0x01);

    public final byte code;

    AuthMethod(byte code) {
        this.code = code;
    }
}
