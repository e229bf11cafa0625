/*
 * Returns the shared AuthCredentialsSerializer instance for AuthCredentials.
 */
package keepalive;

public final class AuthCredentialsCompanion {
    public final kotlinx.serialization.KSerializer<AuthCredentials> serializer() {
        return AuthCredentialsSerializer.INSTANCE;
    }
}
