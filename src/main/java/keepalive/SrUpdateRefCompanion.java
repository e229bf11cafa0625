package keepalive;

import kotlinx.serialization.KSerializer;

/**
 * Returns the shared SrUpdateRefSerializer instance used to encode and decode SrUpdateRef.
 */
public final class SrUpdateRefCompanion {
    public final kotlinx.serialization.KSerializer<SrUpdateRef> serializer() {
        return SrUpdateRefSerializer.INSTANCE;
    }
}
