/*
 * Keeps the saved locals of a MetricsSessionStore.lookup call, among them four strings and two
 * plain objects. On resume it calls lookup with five null arguments and itself.
 */
package keepalive;

public final class LookupContinuation extends y3.c_2 {
	public Object result;
	public int label;
	public final MetricsSessionStore owner;
	public Object savedA;
	public Object savedB;
	public y4.d_2 savedState;
	public String savedC;
	public String savedD;
	public String savedE;
	public String savedF;

	public LookupContinuation(MetricsSessionStore metricsSessionStore, y3.c_2 continuation) {
		super(continuation);
		this.owner = metricsSessionStore;
	}

	@Override
	public final Object invokeSuspend(Object obj) throws Exception {
		this.result = obj;
		// Sets the sign bit of label, making it negative.
		this.label |= Integer.MIN_VALUE;
		return this.owner.lookup(null, null, null, null, null, this);
	}
}
