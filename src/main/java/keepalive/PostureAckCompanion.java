package keepalive;

public final class PostureAckCompanion {
    /**
     * Always returns the single PostureAckSerializer.INSTANCE; no new serializer is built.
     */
    public final z4.a_2 serializer() {
        return PostureAckSerializer.INSTANCE;
    }
}
