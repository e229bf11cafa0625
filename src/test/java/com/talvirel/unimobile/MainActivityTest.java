/*
 * Robolectric tests drive MainActivity through its Flutter engine's DartExecutor and send method
 * calls the way Dart would. They check which channel handlers exist at each stage of the
 * activity's life. The first test goes through setup, the initialize call and teardown in that
 * order, because the methods and events channels only appear after initialize and the handlers go
 * away on destroy. The second test checks that a log call on the system channel lands in the
 * Android log.
 */
package com.talvirel.unimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import state.Clock;
import testdata.Reply;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Sends one method call on the given channel and returns the Reply that collected its outcome.
     * Idling the main looper runs the handler and any posted result; without it the reply could
     * still be empty when the caller reads it.
     */
    static Reply call(DartExecutor dart, String channel, String method, Object args) {
        Reply reply = new Reply();
        dart.invokeMethod(channel, method, args, reply);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    @Test
    public void startRegistersTheThreeChannelsAndInitOpensTheVpnChannels() {
        // setup() takes the activity through create, start and resume. That is when the init,
        // system and auth handlers are registered, while the methods channel stays absent until
        // initialize is called.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        assertTrue(dart.getHandler("mobile_client/init") instanceof MethodChannel.MethodCallHandler);
        assertTrue(dart.getHandler("mobile_client/system") instanceof MethodChannel.MethodCallHandler);
        assertTrue(dart.getHandler("mobile_client/auth") instanceof MethodChannel.MethodCallHandler);
        assertNull(dart.getHandler("mobile_client/methods"));
        assertSame(activity, MainActivity.instance);

        // Initialize answers success with true. Only after it do the platform handler, the methods
        // handler and the events stream handler exist, and Clock.current() returns that same
        // handler.
        Reply init = call(dart, "mobile_client/init", "initialize", null);
        assertEquals("success", init.kind);
        assertEquals(true, init.value);
        assertNotNull(activity.platformHandler);
        assertSame(activity.platformHandler, Clock.current());
        assertTrue(dart.getHandler("mobile_client/methods") instanceof MethodChannel.MethodCallHandler);
        assertTrue(dart.getHandler("mobile_client/events") instanceof EventChannel.StreamHandler);
        // Unknown method names on both the init and methods channels are answered notImplemented,
        // not with an error.
        assertEquals("notImplemented", call(dart, "mobile_client/init", "bogus", null).kind);
        assertEquals("notImplemented", call(dart, "mobile_client/methods", "bogus", null).kind);

        // Tearing the activity down unregisters the init and methods handlers and clears
        // Clock.current(), so no handler is left over for the next test.
        controller.pause().stop().destroy();
        assertNull(dart.getHandler("mobile_client/init"));
        assertNull(dart.getHandler("mobile_client/methods"));
        assertNull(Clock.current());
    }

    @Test
    public void systemLogReachesTheLogger() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        // The level string picks the Android log priority, and the extra map is appended to the
        // event text in brackets as key=value. That gives the exact message the assertion below
        // looks for.
        Reply reply = call(dart, "mobile_client/system", "log",
                Map.of("level", "WARN", "event", "dart side says hi", "extra", Map.of("screen", "home")));
        assertEquals("success", reply.kind);
        assertTrue(org.robolectric.shadows.ShadowLog.getLogs().stream().anyMatch(
                l -> l.type == android.util.Log.WARN && l.msg.equals("dart side says hi [screen=home]")));
    }
}
