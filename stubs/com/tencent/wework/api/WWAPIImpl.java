// Stand-in for the WeCom SDK's API object (lib_wwapi, not served here) and for the WeCom app that answers its
// sign-in requests. registerApp registers the SDK's receiver (the private field mReciver, which the app wraps by
// reflection); sendMessage keeps the handler in the private map callbacks under a transaction id and plays the
// WeCom app's answer as a broadcast carrying that id (URI query wwtr) and the _wwauthrsp_* extras; the receiver
// turns it back into a WWAuthMessage.Resp for the handler. Which answer the WeCom app gives is set in `answer` by
// the start and the tests.
package com.tencent.wework.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.tencent.wework.api.model.BaseMessage;
import com.tencent.wework.api.model.WWAuthMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class WWAPIImpl implements IWWAPI {
    static final String ACTION_RESP = "com.tencent.wework.api.ACTION_RESP";

    /**
     * The WeCom app's answer to the next sign-in requests: "approve CODE" approves with CODE and the request's
     * state ("approve" alone approves without a code), "cancel" cancels, "fail ERRCODE [MESSAGE]" fails with
     * that error code, "none" never answers.
     */
    public static volatile String answer = "none";

    private Context context;
    private BroadcastReceiver mReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Uri data = intent.getData();
            IWWAPIEventHandler handler = data == null ? null : callbacks.remove(data.getQueryParameter("wwtr"));
            if (handler == null) {
                return;
            }
            WWAuthMessage.Resp resp = new WWAuthMessage.Resp();
            resp.errCode = intent.getIntExtra("_wwauthrsp_err", 0);
            resp.errMsg = intent.getStringExtra("_wwauthrsp_errmsg");
            resp.code = intent.getStringExtra("_wwauthrsp_code");
            resp.state = intent.getStringExtra("_wwauthrsp_state");
            handler.handleResp(resp);
        }
    };
    private BroadcastReceiver registered;
    private final Map<String, IWWAPIEventHandler> callbacks = new HashMap<>();

    WWAPIImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean registerApp(String schema) {
        if (context == null) {
            return false;
        }
        if (registered == null) {
            registered = mReciver;
            IntentFilter filter = new IntentFilter(ACTION_RESP);
            filter.addDataScheme(schema);
            context.registerReceiver(registered, filter, Context.RECEIVER_EXPORTED);
        }
        return true;
    }

    @Override
    public boolean sendMessage(BaseMessage message, IWWAPIEventHandler handler) {
        if (context == null || registered == null || !(message instanceof WWAuthMessage.Req)) {
            return false;
        }
        WWAuthMessage.Req req = (WWAuthMessage.Req) message;
        String transaction = UUID.randomUUID().toString();
        callbacks.put(transaction, handler);
        String[] words = answer.trim().split("\\s+", 3);
        Intent resp = new Intent(ACTION_RESP, Uri.parse(req.sch + "://auth?wwtr=" + transaction))
                .setPackage(context.getPackageName());
        switch (words[0]) {
            case "approve":
                resp.putExtra("_wwauthrsp_err", 0).putExtra("_wwauthrsp_state", req.state);
                if (words.length > 1) {
                    resp.putExtra("_wwauthrsp_code", words[1]);
                }
                break;
            case "cancel":
                resp.putExtra("_wwauthrsp_err", 1).putExtra("_wwauthrsp_errmsg", "user cancelled");
                break;
            case "fail":
                resp.putExtra("_wwauthrsp_err", Integer.parseInt(words[1]))
                        .putExtra("_wwauthrsp_errmsg", words.length > 2 ? words[2] : null);
                break;
            case "none":
                return true;
            default:
                throw new IllegalArgumentException("unknown WeCom answer: " + answer);
        }
        context.sendBroadcast(resp);
        return true;
    }

    @Override
    public void detach() {
        if (registered != null) {
            context.unregisterReceiver(registered);
            registered = null;
        }
        callbacks.clear();
        context = null;
    }
}
