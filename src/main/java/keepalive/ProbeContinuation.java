/*
 * Stores the resume value and re-enters MetricsSessionStore.probe with itself. savedContext and
 * savedOwner carry state across the suspension.
 */
package keepalive;

public final class ProbeContinuation extends y3.c_2 {
	public Object result;
	public int label;
	public final MetricsSessionStore owner;
	public y4.d_2 savedContext;
	public MetricsSessionStore savedOwner;

	public ProbeContinuation(MetricsSessionStore metricsSessionStore, y3.c_2 continuation) {
		super(continuation);
		this.owner = metricsSessionStore;
	}

	@Override
	public final Object invokeSuspend(Object obj) {
		this.result = obj;
		this.label |= Integer.MIN_VALUE;
		return this.owner.probe(this);
	}
}
