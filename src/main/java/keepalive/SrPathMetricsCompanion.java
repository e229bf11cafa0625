/*
 * Returns the shared SrPathMetricsSerializer.instance used for SrPathMetrics values.
 */
package keepalive;

import kotlinx.serialization.KSerializer;

public final class SrPathMetricsCompanion {
    public final kotlinx.serialization.KSerializer<SrPathMetrics> serializer() {
        return SrPathMetricsSerializer.instance;
    }
}
