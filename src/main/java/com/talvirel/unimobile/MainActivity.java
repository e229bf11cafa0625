/*
 * Hosts the Flutter UI in an engine built for this activity and destroyed with it, and registers
 * three method channels (init, system, auth) on that engine's messenger in onCreate. Results from
 * the VPN-permission and battery-optimization screens arrive in onActivityResult and are pushed to
 * Flutter as events through the handler returned by Clock.current(). onDestroy detaches every
 * channel handler, tears down the VPN handler stored in platformHandler, and fails any pending
 * WeCom authorization. The static instance points at the activity from its onCreate until its own
 * onDestroy.
 */
package com.talvirel.unimobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.tencent.wework.api.IWWAPI;

import bridge.IoUtils;

import app.vpn.VpnPermissionChecker;

import vpn.bridge.CacheFactory;
import vpn.bridge.VpnChannelHandler;

import app.wecom.auth.AuthFailure;
import app.wecom.auth.AuthSession;
import app.wecom.auth.WeComAuthPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import state.Clock;

import handlers.MethodCallDispatcher;

import app.routing.RoutingConfigStore;

import service.VpnServiceInterface;

import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Pair;
import kotlin.collections.MapsKt;

import kotlinx.coroutines.CoroutineScopeKt;

import org.koin.java.KoinJavaComponent;

import app.typeface.TypefaceUtils;

/**
 * Main activity for the Flutter mobile client.
 */
public final class MainActivity extends FlutterActivity {

    /**
     * Volatile, so a read on another thread sees the latest assignment; onDestroy clears it only
     * while it still refers to the activity being destroyed.
     */
    public static volatile MainActivity instance;

    /**
     * These channel fields stay null when getFlutterEngine returned null in onCreate.
     */
    public MethodChannel initChannel;
    public MethodChannel systemChannel;
    public MethodChannel authChannel;
    public AuthSession wecomAuth;
    /**
     * Kotlin lazy in SYNCHRONIZED mode: the first getValue builds the handler once even under
     * concurrent access, and later calls return that same object. It is typed as Object, so
     * callers must cast, and Koin must already be started (MainApplication.onCreate does it) when
     * getValue first runs.
     */
    public final Object platformHandlerLazy = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, () -> createPlatformHandler(this));
    public volatile VpnChannelHandler platformHandler;

    /**
     * Resolves VpnServiceInterface and RoutingConfigStore from Koin and combines them with the
     * activity into a new handler; in this class it is reached only through platformHandlerLazy.
     */
    private static VpnChannelHandler createPlatformHandler(MainActivity activity) {
        return new VpnChannelHandler(KoinJavaComponent.get(VpnServiceInterface.class), activity,
                KoinJavaComponent.get(RoutingConfigStore.class));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first, because FlutterActivity attaches its engine there and the
        // getFlutterEngine calls below depend on it.
        super.onCreate(savedInstanceState);
        instance = this;

        // Explicitly setup initialization channel
        io.flutter.embedding.engine.FlutterEngine flutterEngine = getFlutterEngine();
        // Each of the three channels repeats this null check, so a missing engine skips every
        // registration with only a warning and leaves the channel fields null.
        if (flutterEngine == null) {
            TypefaceUtils.logWarning(this, "FlutterEngine is null, cannot setup initialization channel", null);
        } else {
            initChannel = new MethodChannel(
                    flutterEngine.getDartExecutor().getBinaryMessenger(),
                    "mobile_client/init"
            );
            // The init and system channels share this dispatcher class; only the second argument,
            // 0 here and 1 for the system channel, tells them apart.
            MethodCallDispatcher dispatcher = new MethodCallDispatcher(this, 0);
            initChannel.setMethodCallHandler(dispatcher);
        }

        // Explicitly setup system channel
        io.flutter.embedding.engine.FlutterEngine flutterEngine1 = getFlutterEngine();
        if (flutterEngine1 == null) {
            TypefaceUtils.logWarning(this, "FlutterEngine is null, cannot setup system channel", null);
        } else {
            systemChannel = new MethodChannel(
                    flutterEngine1.getDartExecutor().getBinaryMessenger(),
                    "mobile_client/system"
            );
            MethodCallDispatcher dispatcher = new MethodCallDispatcher(this, 1);
            systemChannel.setMethodCallHandler(dispatcher);
        }

        // Setup minimal WeCom authorization channel
        io.flutter.embedding.engine.FlutterEngine flutterEngine2 = getFlutterEngine();
        if (flutterEngine2 == null) {
            TypefaceUtils.logWarning(this, "FlutterEngine is null, cannot setup WeCom auth channel", null);
        } else {
            BinaryMessenger messenger = flutterEngine2.getDartExecutor().getBinaryMessenger();

            WeComAuthPlugin plugin = new WeComAuthPlugin(this);
            AuthSession session = new AuthSession(plugin);
            MethodChannel ch = new MethodChannel(messenger, "mobile_client/auth");
            // The session stays reachable after this block through this handler and through the
            // wecomAuth field set below.
            ch.setMethodCallHandler(new CacheFactory(1, session));

            authChannel = ch;
            wecomAuth = session;

            TypefaceUtils.logDebug(this, "WeCom auth channel registered");
        }

        TypefaceUtils.logDebug(this, "MainActivity initialized");
    }

    /**
     * Three independent blocks run in order: one for code 1001, one for 1002, and a last one for
     * every code. Each looks up the handler through Clock.current() itself, and each sends nothing
     * to Flutter when that handler is null.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Boolean reportedFlag;

        super.onActivityResult(requestCode, resultCode, data);

        // Handle VPN permission result
        if (requestCode == 1001) {
            // Only RESULT_OK (-1) counts as granted. RESULT_CANCELED (0) or any other code gives
            // granted false and status "denied".
            boolean granted = (resultCode == android.app.Activity.RESULT_OK);
            reportedFlag = granted;
            Pair[] logFields = new Pair[]{
                    new Pair("granted", reportedFlag),
                    new Pair("resultCode", resultCode)
            };
            TypefaceUtils.logDebugGlobal("VPN permission result received", MapsKt.mapOf(logFields));


            // Emit VPN permission result to Flutter
            VpnChannelHandler handler = Clock.current();
            if (handler != null) {
                Pair grantedEntry = new Pair("granted", reportedFlag);

                // Example: resultCode -1 sends vpn_permission_result with granted=true,
                // status="authorized" and the granted message.
                String status = granted ? "authorized" : "denied";
                Pair statusEntry = new Pair("status", status);

                String message = granted ? "VPN权限已授权" : "VPN权限被拒绝";
                IoUtils.sendEvent(
                        handler,
                        "vpn_permission_result",
                        MapsKt.mapOf(
                                grantedEntry,
                                statusEntry,
                                new Pair("message", message)
                        )
                );
            }
        }

        // Handle battery optimization permission result
        if (requestCode == 1002) {
            // After user returns from battery optimization settings, check the status
            TypefaceUtils.logDebugGlobal("Battery optimization permission result received",
                    MapsKt.mapOf(new Pair("resultCode", resultCode)));

            // Emit battery optimization status to Flutter to confirm whitelist addition
            VpnChannelHandler handler = Clock.current();
            if (handler != null) {
                // An exception from the permission checker or PowerManager is caught, so no
                // battery event is sent, but the rest of onActivityResult still runs.
                try {
                    VpnPermissionChecker checker = handler.getPermissionChecker();
                    // The answer is read back from PowerManager for the checker's package rather
                    // than taken from resultCode; powerManagerLazy resolves the service on first
                    // use.
                    boolean ignored = ((PowerManager) checker.powerManagerLazy.getValue()).isIgnoringBatteryOptimizations(checker.packageName);

                    reportedFlag = ignored;
                    Pair ignoredEntry = new Pair("ignored", reportedFlag);

                    // true means the package is exempt from battery optimization and maps to
                    // status "ignored"; false maps to "optimized".
                    String status = ignored ? "ignored" : "optimized";
                    Pair statusEntry = new Pair("status", status);

                    String message = ignored ? "应用已加入电池优化白名单" : "应用仍在电池优化列表中";
                    IoUtils.sendEvent(
                            handler,
                            "battery_optimization_result",
                            MapsKt.mapOf(
                                    ignoredEntry,
                                    statusEntry,
                                    new Pair("message", message)
                            )
                    );
                    TypefaceUtils.logDebugWithMetadata(handler, "Battery optimization status event sent",
                            MapsKt.mapOf(new Pair("ignored", reportedFlag)));

                } catch (Exception e) {
                    TypefaceUtils.logWarning(handler, "Failed to check battery optimization status", e);
                }
            }
        }

        // Forward result to PermissionManager if needed
        VpnChannelHandler handler = Clock.current();
        // This block runs for every request code whenever a handler exists, including 1001 and
        // 1002 after their own blocks have run.
        if (handler != null) {
            try {
                VpnPermissionChecker checker = handler.getPermissionChecker();
                if (requestCode != 1001) {
                    boolean isBatteryRequest = requestCode == 1002;
                    if (isBatteryRequest) {
                        ((PowerManager) checker.powerManagerLazy.getValue()).isIgnoringBatteryOptimizations(checker.packageName);
                    }
                }

                Pair[] entries = new Pair[]{
                        new Pair("requestCode", requestCode),
                        new Pair("resultCode", resultCode)
                };
                TypefaceUtils.logInfoGlobal("Activity result forwarded to PermissionManager", MapsKt.mapOf(entries));

            } catch (Exception e) {
                // An exception here skips the info log and is reported as a warning instead.
                TypefaceUtils.logWarning(handler, "Error handling activity result", e);
            }
        }
    }

    /**
     * Channel handlers are detached first so the messenger stops dispatching Dart calls to this
     * activity. super.onDestroy runs last, after every field has been cleared.
     */
    @Override
    public final void onDestroy() {
        // Clean up initialization channel to prevent state leakage
        if (initChannel != null) {
            initChannel.setMethodCallHandler(null);
        }
        if (systemChannel != null) {
            systemChannel.setMethodCallHandler(null);
        }
        if (authChannel != null) {
            authChannel.setMethodCallHandler(null);
        }

        initChannel = null;
        systemChannel = null;

        // Clean up VPN platform handler and its event sink to prevent state leakage
        VpnChannelHandler handler = this.platformHandler;
        if (handler != null) {
            try {
                // The handler's scope is cancelled before its sink and channels are released
                // below.
                CoroutineScopeKt.cancel(handler.scope, null);

// CLEAR VPN STATE EVENT SENDER (EventChannel sink)
// Prevents memory leaks by clearing the event sink reference
                EventChannel.EventSink eventSink = handler.eventSink;
                if (eventSink != null) {
                    try {
                        // Clear sender from VpnConnectionController
                        handler.controllerLazy.getValue().getStateEventSender().clearSink(eventSink);
                    } catch (Exception e) {
                        // A failure here is only logged, so the sink and channel references below
                        // are still released.
                        TypefaceUtils.logWarning(handler, "Failed to clear VPNStateEventSender during cleanup", e);
                    }
                }

// Clear event sink to release any held resources
                handler.eventSink = null;

// CLEANUP CHANNELS
// Remove method and event channel handlers to break references
                MethodChannel methodChannel = handler.methodChannel;
                // Handlers are detached before the fields are nulled; nulling the fields alone
                // would leave Flutter's messenger holding the handlers.
                if (methodChannel != null) {
                    methodChannel.setMethodCallHandler(null);
                }
                EventChannel eventChannel = handler.eventChannel;
                if (eventChannel != null) {
                    eventChannel.setStreamHandler(null);
                }

                handler.methodChannel = null;
                handler.eventChannel = null;

                TypefaceUtils.logDebug(handler, "PlatformChannelHandler cleanup completed");
            } catch (Exception e3) {
                TypefaceUtils.logWarning(handler, "Error during PlatformChannelHandler cleanup", e3);
            }
        }
        this.platformHandler = null;

        // A newer MainActivity that has already assigned itself to instance is left in place.
        if (MainActivity.instance == this) {
            MainActivity.instance = null;
        }
        AuthSession session = this.wecomAuth;
        if (session != null) {
            // The session is completed while its plugin's api and pendingCallback are still set;
            // they are nulled only afterwards.
            session.completeWith(new AuthFailure(
                    "wecom_auth_failed",
                    "Activity was destroyed before WeCom authorization completed"
            ));
            WeComAuthPlugin plugin = session.plugin;
            // Detach the WeCom API, ignoring any failure
            try {
                // Any Throwable thrown by detach is swallowed, so the references below are cleared
                // regardless.
                IWWAPI api = plugin.api;
                if (api != null) {
                    api.detach();
                }
            } catch (Throwable ignored) {
            }
            plugin.api = null;
            plugin.pendingCallback = null;
        }
        this.wecomAuth = null;
        authChannel = null;
        TypefaceUtils.logDebug(this, "MainActivity destroyed");
        super.onDestroy();
    }

    /**
     * Builds a new engine for this activity rather than reusing a shared one. Together with
     * shouldDestroyEngineWithHost returning true, the engine and its channels live only as long as
     * this activity.
     */
    @Override
    public final io.flutter.embedding.engine.FlutterEngine provideFlutterEngine(Context context) {
        return new io.flutter.embedding.engine.FlutterEngine(context);
    }

    @Override
    public final boolean shouldDestroyEngineWithHost() {
        return true;
    }
}
