/*
 * Calls authorize on the mobile_client/auth channel as Dart would and checks the reply for each
 * answer WWAPIImpl is set to give. authorize puts the answer in the static WWAPIImpl.answer and
 * invokes the channel. It then runs the main looper and returns whatever the result callback has
 * recorded. Tests cover approval, cancellation, a missing code, failures, the sixty-second
 * timeout, destruction of the activity, and an answer carried in a callback URI broadcast.
 */
package app.wecom.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.talvirel.unimobile.MainActivity;
import com.tencent.wework.api.WWAPIImpl;

import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** WeCom sign-in on mobile_client/auth, called as Dart calls it and answered by the WeCom stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WeComAuthTest {
    /**
     * The activity is created, started and resumed when each test instance is built, before any
     * call is made.
     */
    private final ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
    /** The last reply: [value] or [code, message]; null while the call is pending. */
    private List<Object> reply;

    private List<Object> authorize(String answer) {
        WWAPIImpl.answer = answer;
        // Cleared before each call, so a null return means no answer has come back yet.
        reply = null;
        activity.get().getFlutterEngine().getDartExecutor().invokeMethod("mobile_client/auth", "authorize",
                Map.of("schema", "wwauth0001", "appId", "ww0001", "agentId", "1000002", "state", "s-42"),
                new MethodChannel.Result() {
                    public void success(Object value) { reply = List.of(value); }
                    public void error(String code, String message, Object details) { reply = List.of(code, message); }
                    public void notImplemented() { reply = List.of(); }
                });
        // Runs the main looper's queued work, so an immediate answer is recorded before the method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    @Test
    public void approveGivesTheCodeAndTheRequestState() {
        // The state in the reply is the request's own "s-42".
        assertEquals(List.of(Map.of("code", "C0DE", "state", "s-42")), authorize("approve C0DE"));
    }

    @Test
    public void cancelAnAnswerWithoutCodeAndAFailureGiveTheirErrors() {
        assertEquals(List.of("wecom_user_cancelled", "WeCom sign-in was cancelled"), authorize("cancel"));
        // errCode 1 without a message is the same cancellation.
        assertEquals(List.of("wecom_user_cancelled", "WeCom sign-in was cancelled"), authorize("fail 1"));
        // Approval with no code is an error of its own, not a success with an empty code.
        assertEquals(List.of("wecom_code_missing", "WeCom returned no authorization code"), authorize("approve"));
        // A failure's message has the form errCode=<code> followed by the message, here -3 and "no
        // app".
        assertEquals(List.of("wecom_auth_failed", "errCode=-3 no app"), authorize("fail -3 no app"));
    }

    @Test
    public void noAnswerTimesOutAfterSixtySeconds() {
        assertNull(authorize("none"));
        // At 59,999 ms nothing has answered; one more millisecond reaches 60,000 and produces the
        // timeout error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(59_999));
        assertNull(reply);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("wecom_auth_timeout", "WeCom authorization timed out"), reply);
    }

    @Test
    public void destroyingTheActivityEndsAPendingCall() {
        assertNull(authorize("none"));
        // Destroying the activity answers the pending call at once, without running the looper.
        activity.pause().stop().destroy();
        assertEquals(List.of("wecom_auth_failed", "Activity was destroyed before WeCom authorization completed"), reply);
    }

    /** The WeCom app's answer carried in the callback URI rather than in the SDK's extras. */
    private List<Object> answerInUri(String query) {
        assertNull(authorize("none"));
        // The URI uses the request's schema, and the broadcast is limited to the app's own
        // package.
        activity.get().sendBroadcast(new Intent("com.tencent.wework.api.ACTION_RESP",
                Uri.parse("wwauth0001://auth?wwtr=t1&" + query)).setPackage(activity.get().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    @Test
    public void anAnswerInTheCallbackUriGoesStraightToTheSession() {
        assertEquals(List.of(Map.of("code", "URI-C0DE", "state", "s-42")), answerInUri("code=URI-C0DE&state=s-42"));
        // errcode and error in the URI map to the same errCode=<code> <message> form that a
        // failure answer uses.
        assertEquals(List.of("wecom_auth_failed", "errCode=-1 denied"), answerInUri("errcode=-1&error=denied"));
    }
}
