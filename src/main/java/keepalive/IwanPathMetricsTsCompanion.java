package keepalive;

public final class IwanPathMetricsTsCompanion {
	/**
	 * Returns the single shared serializer instance for IwanPathMetricsTs.
	 */
	public final z4.a_2 serializer() {
		return IwanPathMetricsTsSerializer.instance;
	}
}
