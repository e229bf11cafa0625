/*
 * Holds the suspended state of KeepaliveEngine.checkPolicy. invokeSuspend stores the resumed value
 * in result, sets the sign bit of label and calls checkPolicy again with this object.
 */
package keepalive;

import y3.ContinuationImpl;

public final class CheckPolicyContinuation extends ContinuationImpl {
    public KeepaliveEngine engine;
    public int label;
    public Object result;
    public final KeepaliveEngine this$0;

    public CheckPolicyContinuation(KeepaliveEngine keepaliveEngine, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = keepaliveEngine;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.checkPolicy(this);
    }
}
