package testdata

import android.os.Looper
import com.talvirel.unimobile.start.Services
import gateway.SdwanGateway
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.util.Properties

/** The gateway replacement on a free loopback port for alice:wonderland, with the given settings put over the rest. */
fun loopbackGateway(vararg settings: Pair<String, String>): SdwanGateway = SdwanGateway(Properties().apply {
    put("address", "127.0.0.1"); put("port", "0"); put("users", "alice:wonderland"); put("key_context", "127.0.0.1")
    put("pool", "10.66.0.10-10.66.0.20"); put("gateway", "10.66.0.1"); put("dns", "10.66.0.1"); put("mtu", "1400")
    put("encryption", "XOR")
    settings.forEach { (key, value) -> put(key, value) }
}).start()

/** Runs the main looper and delivers started services, as the OS would, until the condition holds. */
fun await(timeoutMs: Long = 15_000, message: () -> String = { "timed out" }, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        assertTrue(message(), System.currentTimeMillis() < deadline)
        Services.deliver()
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Delivers a call as the Dart side would; the reply is the result, "CODE: message" or "notImplemented". */
fun DartExecutor.call(channel: String, method: String, args: Any? = null): Any? {
    var reply: Any? = null
    var done = false
    invokeMethod(channel, method, args, object : MethodChannel.Result {
        override fun success(result: Any?) { reply = result; done = true }
        override fun error(code: String?, message: String?, details: Any?) { reply = "$code: $message"; done = true }
        override fun notImplemented() { reply = "notImplemented"; done = true }
    })
    await { done }
    return reply
}
