/*
 * Keeps saved state for a MetricsSessionStore.connect call. On resume it puts the value in
 * savedResult and calls connect with itself.
 */
package keepalive;

public final class ConnectContinuation extends y3.c_2 {
	public y4.a_2 savedContext;
	public MetricsSessionStore savedOwner;
	public Object savedResult;
	public final MetricsSessionStore owner;
	public int resultLabel;

	public ConnectContinuation(MetricsSessionStore metricsSessionStore, y3.c_2 continuation) {
		super(continuation);
		this.owner = metricsSessionStore;
	}

	@Override
	public final Object invokeSuspend(Object obj) {
		this.savedResult = obj;
		// Sets the sign bit on resultLabel, so 0 becomes Integer.MIN_VALUE.
		this.resultLabel |= Integer.MIN_VALUE;
		return this.owner.connect(this);
	}
}
