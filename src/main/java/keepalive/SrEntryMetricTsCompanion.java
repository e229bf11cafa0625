/*
 * Exposes SrEntryMetricTsSerializer.instance as the serializer for SrEntryMetricTs.
 */
package keepalive;

public final class SrEntryMetricTsCompanion {
	public final kotlinx.serialization.KSerializer<SrEntryMetricTs> serializer() {
		return SrEntryMetricTsSerializer.instance;
	}
}
