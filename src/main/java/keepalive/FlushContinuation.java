/*
 * Resumes TypefaceUtils.isPathAvailable, passing null as the first argument and itself as the
 * last.
 */
package keepalive;

import app.typeface.TypefaceUtils;

public final class FlushContinuation extends y3.c_2 {
	public Object result;
	public int label;

	public FlushContinuation(w3.c_2 continuation) {
		super(continuation);
	}

	@Override
	public final Object invokeSuspend(Object obj) {
		this.result = obj;
		this.label |= Integer.MIN_VALUE;
		return TypefaceUtils.isPathAvailable(null, this);
	}
}
