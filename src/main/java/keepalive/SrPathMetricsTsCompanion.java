package keepalive;

import z4.KSerializer;

public final class SrPathMetricsTsCompanion {
    /**
     * Returns the single SrPathMetricsTsSerializer instance for SrPathMetricsTs.
     */
    public final KSerializer serializer() {
        return SrPathMetricsTsSerializer.INSTANCE;
    }
}
