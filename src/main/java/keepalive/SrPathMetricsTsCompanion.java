/*
 * Returns the shared SrPathMetricsTsSerializer instance for SrPathMetricsTs values.
 */
package keepalive;

import kotlinx.serialization.KSerializer;

public final class SrPathMetricsTsCompanion {
    public final kotlinx.serialization.KSerializer<SrPathMetricsTs> serializer() {
        return SrPathMetricsTsSerializer.INSTANCE;
    }
}
