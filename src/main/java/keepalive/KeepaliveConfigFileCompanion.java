package keepalive;

public final class KeepaliveConfigFileCompanion {
    /**
     * Always returns the single KeepaliveConfigFileSerializer.INSTANCE; no new serializer is
     * built.
     */
    public final z4.a_2 serializer() {
        return KeepaliveConfigFileSerializer.INSTANCE;
    }
}
