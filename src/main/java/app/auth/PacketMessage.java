package app.auth;

/** One fragment of a packet too large for one datagram, as {@code AuthUtils.parseFragment} reads it. */
public final class PacketMessage {
    public final int packetId;
    public final int isLastFragment;
    public final int fragmentIndex;
    public final int fragmentLength;
    public final byte[] data;

    public PacketMessage(int packetId, int isLastFragment, int fragmentIndex, int fragmentLength, byte[] data) {
        this.packetId = packetId;
        this.isLastFragment = isLastFragment;
        this.fragmentIndex = fragmentIndex;
        this.fragmentLength = fragmentLength;
        this.data = data;
    }
}
