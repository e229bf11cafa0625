/*
 * Holds the host activity, a lazily created WeCom API instance, and the AuthSession that auth
 * outcomes are delivered to. getOrCreateApi builds the API once and uses reflection to swap the
 * SDK's internal broadcast receiver for an AuthResultReceiver that wraps it. That way callback
 * broadcasts reach AuthResultReceiver first. handleCallbackIntent and logMaskedToken read values
 * from a callback intent or a token without keeping any result.
 */
package app.wecom.auth;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;

import com.tencent.wework.api.IWWAPI;
import com.tencent.wework.api.IWWAPIEventHandler;
import com.tencent.wework.api.WWAPIFactory;
import com.talvirel.unimobile.MainActivity;

import java.lang.reflect.Field;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class WeComAuthPlugin {
    public final MainActivity activity;
    public IWWAPI api;
    public String appId;
    public String lastCode;
    public String lastError;
    public String lastState;
    /**
     * Set by the AuthSession constructor and read by AuthEventHandler and AuthResultReceiver;
     * while it is null, outcomes are dropped.
     */
    public AuthSession session;
    public IWWAPIEventHandler pendingCallback;

    public WeComAuthPlugin(MainActivity activity) {
        this.activity = activity;
        this.lastCode = "";
        this.lastState = "";
        this.lastError = "";
    }

    // Reads the callback URI and extras; the values are only inspected, nothing is stored
    public static void handleCallbackIntent(WeComAuthPlugin plugin, Intent intent) {
        // A null intent leaves both data and extras null, so every read below is skipped.
        Uri data = intent == null ? null : intent.getData();
        BaseBundle extras = intent != null ? intent.getExtras() : null;
        if (data != null) {
            data.getScheme();
        }
        if (data != null) {
            data.getAuthority();
        }
        Set<String> queryParameterNames = data == null ? null : data.getQueryParameterNames();
        if (queryParameterNames != null) {
            // joinToString with limit -1 joins every name, wrapped in brackets and separated by
            // commas.
            CollectionsKt.joinToString(queryParameterNames, ", ", "[", "]", -1, "...", null);
        }
        String queryParameter = data == null ? null : data.getQueryParameter("code");
        if (queryParameter != null) {
            queryParameter.length();
        }
        String queryParameter2 = data == null ? null : data.getQueryParameter("state");
        if (queryParameter2 != null) {
            queryParameter2.length();
        }
        if (data != null) {
            data.getQueryParameter("errcode");
        }
        if (data != null) {
            data.getQueryParameter("cancel");
        }
        if (data != null) {
            data.getQueryParameter("error");
        }
        if (data != null) {
            data.getQueryParameter("wwtr");
        }
        Set<String> keySet = extras == null ? null : extras.keySet();
        if (keySet != null) {
            CollectionsKt.joinToString(keySet, ", ", "[", "]", -1, "...", null);
        }
        if (extras != null) {
            // Integer.MIN_VALUE is the default returned when the key is absent or holds another
            // type.
            extras.getInt("_wwauthrsp_err", Integer.MIN_VALUE);
        }
        if (extras != null) {
            try {
                String string = extras.getString("_wwauthrsp_errmsg");
                if (string != null) {
                    StringsKt.take(string, 120);
                }
            } catch (Throwable unused) {
            }
        }
        String errText;
        // Bundle.getString yields null when _err holds a non-string, so the int lookup below runs
        // only when the text is missing or empty. take keeps at most the first 120 characters.
        try {
            String string = extras == null ? null : extras.getString("_err");
            errText = string != null ? StringsKt.take(string, 120) : null;
        } catch (Throwable unused2) {
            errText = null;
        }
        if (errText == null) {
            errText = "";
        }
        if (errText.length() == 0 && extras != null) {
            try {
                if (extras.containsKey("_err")) {
                    extras.getInt("_err", Integer.MIN_VALUE);
                }
            } catch (Throwable unused3) {
            }
        }
        String responseCode = extras == null ? null : extras.getString("_wwauthrsp_code");
        if (responseCode != null) {
            responseCode.length();
        }
        if (extras != null) {
            extras.getString("_wwauthrsp_state");
        }
    }

    public static void logMaskedToken(String token) {
        // Tokens of eight characters or fewer return at once, and longer ones get their first and
        // last four characters taken, e.g. "abcdefghij" gives "abcd" and "ghij".
        if (token.length() <= 8) {
            return;
        }
        StringsKt.take(token, 4);
        int length = token.length();
        token.substring(length - (4 > length ? length : 4));
    }

    public final IWWAPI getOrCreateApi() {
        IWWAPI iwwapi = this.api;
        // Created only on the first call; later calls return the cached instance.
        if (iwwapi == null) {
            IWWAPI createdApi = WWAPIFactory.createWWAPI(this.activity);
            // Wrap the SDK's private receiver so auth callbacks pass through AuthResultReceiver first
            try {
                Class<?> cls = createdApi.getClass();
                Field field = null;
                // getDeclaredField sees only the class's own fields, so the loop climbs
                // superclasses until mReciver is found or the chain ends.
                while (true) {
                    if (cls == null) {
                        break;
                    }
                    try {
                        field = cls.getDeclaredField("mReciver");
                        field.setAccessible(true);
                        break;
                    } catch (NoSuchFieldException unused) {
                        cls = cls.getSuperclass();
                    }
                }
                if (field != null) {
                    Object obj = field.get(createdApi);
                    // A value that is not a receiver is treated as absent, leaving the field
                    // untouched.
                    if (!(obj instanceof BroadcastReceiver)) {
                        obj = null;
                    }
                    BroadcastReceiver broadcastReceiver = (BroadcastReceiver) obj;
                    if (broadcastReceiver != null) {
                        field.set(createdApi, new AuthResultReceiver(this, createdApi, broadcastReceiver));
                    }
                }
            } catch (Throwable unused2) {
            }
            // Any reflection failure is swallowed, so the API is still cached and used, with the
            // SDK's own receiver left in place.
            this.api = createdApi;
            iwwapi = createdApi;
        }
        return iwwapi;
    }
}
