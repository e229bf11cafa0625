package vpn.bridge;

import android.os.Handler;

import app.wecom.auth.AuthEventHandler;
import app.wecom.auth.AuthFailure;
import app.wecom.auth.AuthSession;
import app.wecom.auth.TimeoutState;
import app.wecom.auth.WeComAuthPlugin;

import com.tencent.wework.api.IWWAPI;
import com.tencent.wework.api.model.WWAuthMessage;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * One class whose role is picked by opcode, over the object that role works on. Opcode 1 is the
 * mobile_client/auth handler over an app.wecom.auth.AuthSession; keepalive.NetworkStats holds one
 * over the tunnel service it reads.
 */
public final class CacheFactory implements MethodChannel.MethodCallHandler {
    public final int opcode;
    public final Object service;

    public CacheFactory(int opcode, Object service) {
        this.opcode = opcode;
        this.service = service;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (this.opcode) {
            // "authorize" {schema, appId, agentId, state}: answered by the WeCom app through the
            // session with {code, state} or a wecom_* error, or wecom_auth_timeout after timeoutMillis.
            case 1:
                if ("authorize".equals(call.method)) {
                    authorize((AuthSession) this.service, call, result);
                    return;
                }
                break;
        }
        result.notImplemented();
    }

    private static void authorize(AuthSession session, MethodCall call, MethodChannel.Result result) {
        // The session answers one call at a time.
        if (session.pendingResult != null) {
            result.error("wecom_auth_failed", "A WeCom authorization is already pending", null);
            return;
        }
        session.pendingResult = result;
        Runnable timeout = () -> session.completeWith(
                new AuthFailure("wecom_auth_timeout", "WeCom authorization timed out"));
        ((Handler) session.handlerHolder.handler).postDelayed(timeout, session.timeoutMillis);
        session.timeoutTask = new TimeoutState(session.handlerHolder, timeout);
        try {
            WeComAuthPlugin plugin = session.plugin;
            IWWAPI api = plugin.getOrCreateApi();
            WWAuthMessage.Req req = new WWAuthMessage.Req();
            req.sch = call.argument("schema");
            req.appId = call.argument("appId");
            req.agentId = call.argument("agentId");
            req.state = call.argument("state");
            api.registerApp(req.sch);
            plugin.pendingCallback = new AuthEventHandler(plugin);
            if (!api.sendMessage(req, plugin.pendingCallback)) {
                session.completeWith(new AuthFailure("wecom_auth_failed", "WeCom could not be opened"));
            }
        } catch (Throwable e) {
            session.completeWith(new AuthFailure("wecom_auth_failed", String.valueOf(e.getMessage())));
        }
    }
}
