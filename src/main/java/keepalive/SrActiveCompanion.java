package keepalive;

import z4.KSerializer;

public final class SrActiveCompanion {
    /**
     * Returns the single SrActiveSerializer instance for ActiveRouteKey.
     */
    public final KSerializer serializer() {
        return SrActiveSerializer.INSTANCE;
    }
}
