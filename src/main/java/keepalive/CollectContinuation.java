/*
 * Keeps the saved locals of a NetworkStats.fetchAndRecord call. invokeSuspend records the resume
 * value and calls fetchAndRecord(false, this) again.
 */
package keepalive;

public final class CollectContinuation extends y3.c_2 {
	public Object result;
	public int label;
	public final NetworkStats owner;
	public y4.a_2 savedContext;
	public boolean savedFlag;
	public NetworkStats savedOwner;
	public long savedToken;

	public CollectContinuation(NetworkStats networkStats, y3.c_2 continuation) {
		super(continuation);
		this.owner = networkStats;
	}

	@Override
	public final Object invokeSuspend(Object obj) {
		this.result = obj;
		// Sets the sign bit of label, so 2 becomes -2147483646.
		this.label |= Integer.MIN_VALUE;
		return this.owner.fetchAndRecord(false, this);
	}
}
