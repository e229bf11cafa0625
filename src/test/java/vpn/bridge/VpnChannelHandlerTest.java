/*
 * Exercises MainActivity's mobile_client/methods channel under Robolectric: backend status, log
 * export, the VPN and battery-optimization permission flows, and routing settings. setUp builds
 * the activity, sends initialize, and collects every map sent on mobile_client/events. call()
 * invokes a method with a Reply, idles the main looper so replies posted there arrive, asserts
 * success and returns the value. event() then finds the data of the first collected event of a
 * given name. The permission tests feed activity results through the shadow activity and idle the
 * looper again before reading events.
 */
package vpn.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.talvirel.unimobile.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import app.typeface.TypefaceUtils;
import testdata.Reply;

@RunWith(RobolectricTestRunner.class)
public class VpnChannelHandlerTest {
    private MainActivity activity;
    private DartExecutor dart;
    private final List<Map<?, ?>> events = new ArrayList<>();

    private Object call(String method, Object args) {
        Reply reply = new Reply();
        dart.invokeMethod("mobile_client/methods", method, args, reply);
        // Without idling the main looper, a reply posted to it would not have arrived yet and kind
        // would still be null.
        shadowOf(Looper.getMainLooper()).idle();
        // The method name is the assertion message, so a failure shows which call went wrong.
        assertEquals(method, "success", reply.kind);
        return reply.value;
    }

    private Map<?, ?> event(String name) {
        for (Map<?, ?> event : events) {
            if (name.equals(event.get("event"))) {
                return (Map<?, ?>) event.get("data");
            }
        }
        // A missing event fails the test and lists every event received.
        throw new AssertionError("no " + name + " in " + events);
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        Reply init = new Reply();
        // The reply to initialize is not checked; the later calls depend on it having run.
        dart.invokeMethod("mobile_client/init", "initialize", null, init);
        dart.listen("mobile_client/events", null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                // Each event is cast to a map, so anything else sent on this channel would throw
                // here.
                events.add((Map<?, ?>) event);
            }

            @Override
            public void error(String code, String message, Object details) {
            }

            @Override
            public void endOfStream() {
            }
        });
    }

    @Test
    public void backendStatusHealthAndReset() {
        assertEquals(true, call("initializeBackend", null));
        assertEquals("disconnected", ((Map<?, ?>) call("getStatus", null)).get("status"));
        assertEquals("disconnected", ((Map<?, ?>) call("health", null)).get("connection"));
        assertEquals(true, call("forceResetConnectionState", Map.of("reason", "test")));
    }

    @Test
    public void logDirectoryAndExport() throws Exception {
        File dir = new File((String) call("getLogDirectory", null));
        // Logs are expected under a logs folder in the app's external files directory.
        assertEquals(new File(activity.getExternalFilesDir(null), "logs"), dir);
        TypefaceUtils.logError(this, "export me", new IllegalStateException("boom"));

        // An unknown format such as xml is expected to come back as text.
        Map<?, ?> text = (Map<?, ?>) call("exportLogs", Map.of("format", "xml"));
        assertEquals("text", text.get("format"));
        assertTrue((String) text.get("content"), ((String) text.get("content")).contains("export me - Error: boom"));
        Map<?, ?> json = (Map<?, ?>) call("exportLogs", Map.of("format", "json"));
        JSONArray entries = new JSONArray((String) json.get("content"));
        boolean found = false;
        // found is set only when some entry has the message "export me"; that entry must carry the
        // level, the calling class as its module, and the exception's message.
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).optString("message").equals("export me")) {
                assertEquals("error", entries.getJSONObject(i).getString("level"));
                assertEquals("VpnChannelHandlerTest", entries.getJSONObject(i).getString("module"));
                assertEquals("boom", entries.getJSONObject(i).getString("error"));
                found = true;
            }
        }
        assertTrue(found);
    }

    @Test
    public void vpnPermissionRequestedAndDenied() {
        // A non-null prepare intent means that permission has not yet been granted.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        assertEquals(false, ((Map<?, ?>) call("checkVPNPermission", null)).get("granted"));
        Map<?, ?> asked = (Map<?, ?>) call("requestVPNPermission", null);
        assertEquals("not_determined", asked.get("status"));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, request.requestCode);

        // A cancelled result must produce a denied event with this exact message.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Map.of("granted", false, "status", "denied", "message", "VPN权限被拒绝"),
                event("vpn_permission_result"));

        // A null prepare intent means the VPN is already allowed.
        ShadowVpnService.setPrepareResult(null);
        assertEquals("authorized", ((Map<?, ?>) call("checkVPNPermission", null)).get("status"));
    }

    @Test
    public void batteryOptimizationRequestedAndGranted() {
        assertEquals("optimized", ((Map<?, ?>) call("checkBatteryOptimization", null)).get("status"));
        call("requestBatteryOptimization", null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1002, request.requestCode);
        assertEquals("package:" + activity.getPackageName(), request.intent.getDataString());

        // The flag is set before the result arrives, so the event sent on RESULT_OK reports
        // ignored as true.
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, event("battery_optimization_result").get("ignored"));
        assertEquals("ignored", ((Map<?, ?>) call("checkBatteryOptimization", null)).get("status"));
    }

    @Test
    public void routingSettingsStoredAndMalformedRouteRefused() {
        assertEquals(true, call("setRoutingSettings", Map.of("mode", "custom", "custom_routes", "10.0.0.0/8, 192.168.1.0/24")));
        // An octet of 300 is refused, and the routes stored by the previous call remain.
        assertEquals(false, call("setRoutingSettings", Map.of("mode", "custom", "custom_routes", "10.0.0.300/8")));
        Map<?, ?> settings = (Map<?, ?>) call("getRoutingSettings", null);
        assertEquals("custom", settings.get("mode"));
        // Stored routes lose the space after each comma.
        assertEquals("10.0.0.0/8,192.168.1.0/24", settings.get("custom_routes"));
    }
}
