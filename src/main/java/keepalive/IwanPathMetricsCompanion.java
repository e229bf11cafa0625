package keepalive;

public final class IwanPathMetricsCompanion {
    /**
     * Returns the single IwanPathMetricsSerializer.INSTANCE for IwanPathMetrics.
     */
    public final kotlinx.serialization.KSerializer<IwanPathMetrics> serializer() {
        return IwanPathMetricsSerializer.INSTANCE;
    }
}
