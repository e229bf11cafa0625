package keepalive;

public final class SrEntryMetricTsCompanion {
	/**
	 * Returns the single shared serializer instance for SrEntryMetricTs.
	 */
	public final z4.a_2 serializer() {
		return SrEntryMetricTsSerializer.instance;
	}
}
