/*
 * Returns the shared PostureAckSerializer instance for PostureAck.
 */
package keepalive;

public final class PostureAckCompanion {
    public final kotlinx.serialization.KSerializer<PostureAck> serializer() {
        return PostureAckSerializer.INSTANCE;
    }
}
