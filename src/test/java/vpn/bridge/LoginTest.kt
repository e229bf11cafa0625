/*
 * Checks through the Flutter method channel that login stores the credentials on the controller
 * and refuses a blank password. The activity is built so its engine exists, and initialize is sent
 * before the controller is fetched from Koin. The local call() returns whatever reply arrived
 * before invokeMethod returned, so it sees only replies given right away; an error arrives as
 * "CODE: message".
 */
package vpn.bridge

import app.vpn2.VpnConnectionController
import com.talvirel.unimobile.MainActivity
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun loginKeepsTheCredentialsAndRefusesAnEmptyField() {
        val dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor
        fun call(channel: String, method: String, args: Any? = null): Any? {
            var reply: Any? = null
            dart.invokeMethod(channel, method, args, object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                override fun error(code: String?, message: String?, details: Any?) { reply = "$code: $message" }
                override fun notImplemented() { reply = "notImplemented" }
            })
            // A reply that comes later than this leaves the result null.
            return reply
        }
        call("mobile_client/init", "initialize")
        val controller = KoinJavaComponent.get<VpnConnectionController>(VpnConnectionController::class.java)

        // A password of a single space counts as empty, and nothing is stored.
        assertEquals("INVALID_ARGUMENTS: Username and password are required",
            call("mobile_client/methods", "login", mapOf("username" to "alice", "password" to " ")))
        assertNull(controller.userName)
        assertEquals(true, call("mobile_client/methods", "login", mapOf("username" to "alice", "password" to "wonderland")))
        assertEquals("alice" to "wonderland", controller.userName to controller.password)
    }
}
