package protocol;

/** A received datagram: its header and the bytes after the header. */
public final class DecodedPacket {
    public final PacketHeader header;
    public final byte[] payload;

    public DecodedPacket(PacketHeader header, byte[] payload) {
        this.header = header;
        this.payload = payload;
    }
}
