package app.vpn2

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import logging.logWarning
import vpn.state.ConnectionState

/**
 * Sends each connection state, as its map, to the Flutter event sink that is attached. Sinks are
 * only called on the main thread, as Flutter requires; a state sent from another thread is posted.
 */
class VpnStateEventSender {
    @Volatile private var sink: EventChannel.EventSink? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun attach(events: EventChannel.EventSink) {
        sink = events
    }

    // Only the sink that is attached is cleared, so a late detach of an old sink keeps the new one.
    fun detach(events: EventChannel.EventSink) {
        if (sink === events) sink = null
    }

    fun clearSink(events: EventChannel.EventSink) = detach(events)

    fun send(state: ConnectionState) {
        val map = state.toMap()
        val deliver = Runnable {
            try {
                sink?.success(map)
            } catch (e: Exception) {
                logWarning("Failed to send state event", e)
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) deliver.run() else mainHandler.post(deliver)
    }
}
