package bridge

import android.os.Handler
import android.os.Looper
import vpn.bridge.VpnChannelHandler

object IoUtils {
    private val main = Handler(Looper.getMainLooper())

    /**
     * Sends the event `{"event": name, "data": data}` to the Flutter event sink of [handler] on the main thread;
     * dropped when no sink is listening.
     */
    @JvmStatic
    fun sendEvent(handler: VpnChannelHandler, name: String, data: Map<String, Any?>) {
        main.post { handler.eventSink?.success(mapOf("event" to name, "data" to data)) }
    }
}
