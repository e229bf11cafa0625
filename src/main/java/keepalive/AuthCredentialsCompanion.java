package keepalive;

public final class AuthCredentialsCompanion {
    /**
     * Always returns the single AuthCredentialsSerializer.INSTANCE; no new serializer is built.
     */
    public final z4.a_2 serializer() {
        return AuthCredentialsSerializer.INSTANCE;
    }
}
