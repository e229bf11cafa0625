/*
 * Holds the suspended frame of KeepaliveEngine.sendHeartbeat, with fields L$0, L$1, p0 and p1 for
 * the frame's saved values. invokeSuspend records the resumed value, sets the sign bit of label
 * and calls sendHeartbeat(false, this) again.
 */
package keepalive;

import y3.ContinuationImpl;

public final class SendHeartbeatContinuation extends ContinuationImpl {
    public KeepaliveEngine engine;
    public Object L$0;
    public Object L$1;
    public KeepaliveRequest p0;
    public NetworkStats p1;
    public Object result;
    public int label;
    public final KeepaliveEngine this$0;

    public SendHeartbeatContinuation(KeepaliveEngine keepaliveEngine, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = keepaliveEngine;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.sendHeartbeat(false, this);
    }
}
