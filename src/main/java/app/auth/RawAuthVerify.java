package app.auth;

/**
 * The attribute trailer of an OPEN_REJECT: its message attribute (or null), the offset where the
 * trailer starts in the body, and the AUTH_VERIFY value.
 */
public final class RawAuthVerify {
    public final byte[] message;
    public final int offset;
    public final int value;

    public RawAuthVerify(byte[] message, int offset, int value) {
        this.message = message;
        this.offset = offset;
        this.value = value;
    }
}
