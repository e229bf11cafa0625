package keepalive;

import z4.KSerializer;

public final class SrUpdateRefCompanion {
    /**
     * Returns the single SrUpdateRefSerializer instance used for SrUpdateRef.
     */
    public final KSerializer serializer() {
        return SrUpdateRefSerializer.INSTANCE;
    }
}
