/*
 * Stands in for the WeCom SDK's own broadcast receiver by first parsing each broadcast as an auth
 * callback. Only when no outcome results is the broadcast forwarded unchanged to the wrapped
 * original receiver. When an outcome is found, the SDK's callbacks entry for the broadcast's wwtr
 * value is removed by reflection, and the outcome goes to the plugin's current session.
 */
package app.wecom.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import auth.support.AuthUtils;

import com.tencent.wework.api.IWWAPI;

import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.jvm.internal.markers.KMutableMap;

import java.lang.reflect.Field;
import java.util.Map;

public final class AuthResultReceiver extends BroadcastReceiver {
    public final WeComAuthPlugin owner;
    public final IWWAPI api;
    public final BroadcastReceiver originalReceiver;

    public AuthResultReceiver(WeComAuthPlugin plugin, IWWAPI api, BroadcastReceiver originalReceiver) {
        this.owner = plugin;
        this.api = api;
        this.originalReceiver = originalReceiver;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        WeComAuthPlugin plugin = this.owner;
        AuthUtils outcome = null;
        try {
            // Runs inside the try, so a throw here or in parsing leaves outcome null and hands the
            // intent to the original receiver.
            WeComAuthPlugin.handleCallbackIntent(plugin, intent);
            outcome = AuthUtils.parseAuthResponse(intent == null ? null : intent.getData());
        } catch (Throwable unused) {
        }
        if (outcome != null) {
            IWWAPI wwapi = this.api;
            Uri data = intent == null ? null : intent.getData();
            String queryParameter = data != null ? data.getQueryParameter("wwtr") : null;
            if (queryParameter != null && queryParameter.length() != 0) {
                // Remove the entry keyed by "wwtr" from the SDK's private callbacks map
                try {
                    Class<?> cls = wwapi.getClass();
                    Field field = null;
                    // getDeclaredField sees only one class's own fields, so the search climbs
                    // superclasses until the field is found or the chain ends.
                    while (true) {
                        if (cls == null) {
                            break;
                        }
                        try {
                            field = cls.getDeclaredField("callbacks");
                            field.setAccessible(true);
                            break;
                        } catch (NoSuchFieldException unused2) {
                            cls = cls.getSuperclass();
                        }
                    }
                    if (field != null) {
                        Object callbacks = field.get(wwapi);
                        Map map = null;
                        // Kotlin maps are accepted only when mutable; a read-only Kotlin map
                        // carries KMappedMarker without KMutableMap and is left alone.
                        if ((callbacks instanceof Map) && (!(callbacks instanceof KMappedMarker) || (callbacks instanceof KMutableMap))) {
                            map = (Map) callbacks;
                        }
                        if (map != null) {
                            map.remove(queryParameter);
                        }
                    }
                } catch (Throwable unused3) {
                }
            }
            AuthSession session = plugin.session;
            if (session != null) {
                session.dispatchResult(outcome);
            }
            return;
        }
        // No auth outcome was found, so the original SDK receiver gets the broadcast unchanged.
        this.originalReceiver.onReceive(context, intent);
    }
}
