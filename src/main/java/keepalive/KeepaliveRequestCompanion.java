package keepalive;

public final class KeepaliveRequestCompanion {
    /**
     * Always returns the single KeepaliveRequestSerializer.INSTANCE; no new serializer is built.
     */
    public final z4.a_2 serializer() {
        return KeepaliveRequestSerializer.INSTANCE;
    }
}
