/*
 * Gives static access to the shared IwanPathMetricsTsSerializer instance.
 */
package keepalive;

public final class IwanPathMetricsTsCompanion {
	public final kotlinx.serialization.KSerializer<IwanPathMetricsTs> serializer() {
		return IwanPathMetricsTsSerializer.instance;
	}
}
