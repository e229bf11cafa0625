/*
 * Returns the shared KeepaliveRequestSerializer instance for KeepaliveRequest.
 */
package keepalive;

public final class KeepaliveRequestCompanion {
    public final kotlinx.serialization.KSerializer<KeepaliveRequest> serializer() {
        return KeepaliveRequestSerializer.INSTANCE;
    }
}
