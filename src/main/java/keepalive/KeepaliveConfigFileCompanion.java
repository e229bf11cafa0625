/*
 * Returns the shared KeepaliveConfigFileSerializer instance for KeepaliveConfigFile.
 */
package keepalive;

public final class KeepaliveConfigFileCompanion {
    public final kotlinx.serialization.KSerializer<KeepaliveConfigFile> serializer() {
        return KeepaliveConfigFileSerializer.INSTANCE;
    }
}
