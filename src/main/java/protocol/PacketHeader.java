package protocol;

import java.nio.ByteBuffer;

/** The 8-byte header: type, encryption method, session id (u16) and token (u32), big-endian. */
public final class PacketHeader {
    public final PacketType type;
    public final AuthMethod method;
    public final short sessionId;
    public final int token;

    public PacketHeader(PacketType type, AuthMethod method, short sessionId, int token) {
        this.type = type;
        this.method = method;
        this.sessionId = sessionId;
        this.token = token;
    }

    public byte[] toBytes() {
        return ByteBuffer.allocate(8).put(type.code).put(method.code).putShort(sessionId).putInt(token).array();
    }
}
