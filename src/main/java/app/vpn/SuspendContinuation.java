/*
 * A resumable frame for VpnConfigFactory.createConfig. On resume it stores the result, marks label
 * and calls createConfig again with itself. It passes the suspended marker straight through and
 * wraps any other value in a Result.
 */
package app.vpn;

import app.coroutines.Continuation;
import app.coroutines.intrinsics.CoroutineState;
import app.util.Result;

public final class SuspendContinuation extends Continuation {
    public Object result;

    public int label;

    public final VpnConfigFactory owner;

    public SuspendContinuation(final VpnConfigFactory owner, final Continuation call) {
        super(call);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        // Sets only the sign bit of label and leaves its lower bits unchanged.
        this.label |= Integer.MIN_VALUE;
        final Object createConfig = this.owner.createConfig(null, this);
        if (createConfig == CoroutineState.COROUTINE_SUSPENDED) {
            return createConfig;
        }
        return new Result(createConfig);
    }
}
