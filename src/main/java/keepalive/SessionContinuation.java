/*
 * Holds the suspended state of KeepaliveEngine.reportLoop. invokeSuspend stores the resumed value
 * in result, sets the sign bit of label and re-enters the static reportLoop with the engine and
 * this frame.
 */
package keepalive;

import y3.ContinuationImpl;

public final class SessionContinuation extends ContinuationImpl {
    public KeepaliveEngine engine;
    public int label;
    public Object result;
    public final KeepaliveEngine this$0;

    public SessionContinuation(KeepaliveEngine keepaliveEngine, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = keepaliveEngine;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return KeepaliveEngine.reportLoop(this.this$0, this);
    }
}
