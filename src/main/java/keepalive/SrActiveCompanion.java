/*
 * Returns the shared SrActiveSerializer, the serializer used for ActiveRouteKey values.
 */
package keepalive;

import kotlinx.serialization.KSerializer;

public final class SrActiveCompanion {
    public final kotlinx.serialization.KSerializer<ActiveRouteKey> serializer() {
        return SrActiveSerializer.INSTANCE;
    }
}
