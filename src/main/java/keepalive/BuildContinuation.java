/*
 * Holds the suspended state of a NetworkStats.buildSamples call. On resume it stores the value and
 * calls buildSamples again with itself as the last argument.
 */
package keepalive;

import java.util.ArrayList;

public final class BuildContinuation extends y3.c_2 {
	public Object result;
	public ArrayList savedList;
	public int label;
	public final NetworkStats owner;

	public BuildContinuation(NetworkStats networkStats, y3.c_2 continuation) {
		super(continuation);
		this.owner = networkStats;
	}

	@Override
	public final Object invokeSuspend(Object obj) {
		this.result = obj;
		// Sets the sign bit, so label turns negative; 1 becomes -2147483647.
		this.label |= Integer.MIN_VALUE;
		return this.owner.buildSamples(null, this);
	}
}
