/*
 * Returns the shared SrGroupMetricSerializer instance for SrGroupMetric.
 */
package keepalive;

public final class SrGroupMetricCompanion {
    public final kotlinx.serialization.KSerializer<SrGroupMetric> serializer() {
        return SrGroupMetricSerializer.INSTANCE;
    }
}
