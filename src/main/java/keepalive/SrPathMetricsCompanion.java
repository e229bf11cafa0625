package keepalive;

import z4.KSerializer;

public final class SrPathMetricsCompanion {
    /**
     * Returns the shared SrPathMetricsSerializer instance for SrPathMetrics.
     */
    public final KSerializer serializer() {
        return SrPathMetricsSerializer.instance;
    }
}
