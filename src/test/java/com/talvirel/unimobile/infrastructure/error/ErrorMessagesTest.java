/*
 * These tests check how VPNServiceError values become user-facing text in the device language, how
 * TimeoutErrorFactory builds an authentication timeout, and that each error subtype round-trips
 * through a Parcel. The helper sets the JVM default locale just before calling localizeMessage, so
 * the language is picked from Locale.getDefault() at that moment. restoreLocale puts the saved
 * locale back after every test so later tests are not affected.
 */
package com.talvirel.unimobile.infrastructure.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import errorcode.VpnErrorCode;
import java.util.Collections;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorMessagesTest {
    /**
     * Captured when JUnit builds the test instance, which it does once per test method, so it
     * holds the locale in force before this test changed it.
     */
    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    /**
     * Changes the process-wide default locale as a side effect; restoreLocale undoes it after the
     * test.
     */
    private static String in(Locale locale, VPNServiceError error) {
        Locale.setDefault(locale);
        return VPNServiceError.localizeMessage(error);
    }

    @Test
    public void codesAndSubtypesGiveTheTextOfTheDeviceLanguage() {
        // Built with a retry count of 3, which the localized text repeats as the number of retries
        // in both languages.
        VPNServiceError dns = new VPNServiceError.ConnectionFailed("x", "gw", 3, null, VpnErrorCode.q);
        assertEquals("DNS resolution failed, please check server address (retried 3 times)", in(Locale.US, dns));
        assertEquals("DNS解析失败，请检查服务器地址（已重试3次）", in(Locale.SIMPLIFIED_CHINESE, dns));
        // A language without a table of its own reads the English one.
        assertEquals("DNS resolution failed, please check server address (retried 3 times)", in(Locale.GERMANY, dns));

        // Credential problems show the invalid-credentials text whatever code they carry.
        VPNServiceError credentials = new VPNServiceError.AuthenticationFailed("x", VpnErrorCode.INIT, 0);
        assertEquals("Invalid username or password", in(Locale.US, credentials));
        assertEquals("用户名或密码错误", in(Locale.CHINA, credentials));
        // An authentication failure that carries a server status string and the SDWAN source gets
        // the server-side text, not the credentials text.
        VPNServiceError server = new VPNServiceError.AuthenticationFailed("x", "2112", false, "SDWAN", VpnErrorCode.AUTHENTICATION_FAILED);
        assertEquals("Server authentication failed, please try again later", in(Locale.US, server));

        // Built from a message alone, this error reads as a temporary outage; the fuller
        // constructor below gives the lasting "unreachable" text instead.
        VPNServiceError temporary = new VPNServiceError.NetworkUnavailable("x");
        assertEquals("网络暂时不可用，正在尝试重新连接", in(Locale.CHINA, temporary));
        VPNServiceError lasting = new VPNServiceError.NetworkUnavailable("x", "wifi", false, VpnErrorCode.o);
        assertEquals("Network unreachable, please check your internet connection", in(Locale.US, lasting));

        // A code the tables do not list falls back to the generic text with its number.
        VPNServiceError already = new VPNServiceError.ConnectionFailed(12, "x", "gw", VpnErrorCode.ALREADY_CONNECTED);
        // The fallback text prints 4002 for ALREADY_CONNECTED, so the number comes from the code
        // itself and not from the table.
        assertEquals("Unknown error (error code: 4002)", in(Locale.US, already));
        assertEquals("未知错误（错误代码：4002）", in(Locale.CHINA, already));
    }

    @Test
    public void authenticationTimeoutCarriesTheTableTimeoutAndItsSeconds() {
        TimeoutErrorFactory factory = new TimeoutErrorFactory();
        // The message names the operation authentication and puts the elapsed 15999 ms beside the
        // table's 14000 ms. The extra map is appended in Map.toString form.
        VPNServiceError.TimeoutError error = factory.createTimeoutError(15999L, Collections.singletonMap("server_id", "s1"), null);
        assertEquals("Operation 'authentication' timed out after 15999ms (expected: 14000ms) - Additional info: {server_id=s1}", error.getMessage());
        assertEquals(VpnErrorCode.A, error.getErrorCode());
        assertEquals("Authentication token has expired, please login again (timeout: 15s)", in(Locale.US, error));
        assertEquals("认证令牌已过期，请重新登录（超时时间：15秒）", in(Locale.CHINA, error));
        // timeoutFor still finds the 14000 ms entry for " AUTH " despite the padding, and a name
        // with no entry gets the 30000 ms default.
        assertEquals(14000L, factory.timeoutFor(" AUTH "));
        assertEquals(30000L, factory.timeoutFor("something_else"));
    }

    @Test
    public void everyErrorSurvivesAParcel() {
        VPNServiceError[] errors = {
            new VPNServiceError.TimeoutError("t", "connection", 25000L, 20000L, VpnErrorCode.p),
            new VPNServiceError.ProtocolError("p", "2", "OPEN", VpnErrorCode.N),
            new VPNServiceError.ServerUnavailable("s", "id1", true, VpnErrorCode.n),
            new VPNServiceError.InterfaceError("i"),
            new VPNServiceError.ReconnectionFailed(4, "r", "last", VpnErrorCode.RECONNECTION_FAILED),
            new VPNServiceError.ConfigurationInvalid("c", "mtu", "576-9000", VpnErrorCode.H),
            new VPNServiceError.PermissionDenied(),
            new VPNServiceError.NetworkUnavailable("n", "cell", false, VpnErrorCode.o),
            new VPNServiceError.AuthenticationFailed("a", "2105", true, "SDWAN", VpnErrorCode.v),
            new VPNServiceError.ConnectionFailed("f", "gw", 2, "wifi", VpnErrorCode.NETWORK_ERROR),
        };
        // Each error is written and the parcel is rewound to position 0 so reading starts at the
        // first byte. It is then read back through the CREATOR found on its runtime class, and the
        // copy must be a distinct object that is equal to the original.
        for (VPNServiceError error : errors) {
            Parcel parcel = Parcel.obtain();
            error.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            try {
                // getField only sees public fields, so a subtype without a reachable public
                // CREATOR makes the lookup throw and fails the test.
                Parcelable.Creator<?> creator = (Parcelable.Creator<?>) error.getClass().getField("CREATOR").get(null);
                Object copy = creator.createFromParcel(parcel);
                assertNotSame(error, copy);
                assertEquals(error, copy);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            } finally {
                // Returns the parcel to the pool even when an assertion above fails.
                parcel.recycle();
            }
        }
    }
}
