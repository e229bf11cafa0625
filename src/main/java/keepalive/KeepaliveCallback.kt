package keepalive

import app.crypto.mac.Analytics
import android.content.Context
import logging.logInfoWithMetadata

/** Reports the keepalive engine's events for the VPN service: each goes to the log with its properties. */
class KeepaliveCallback(private val service: Context) : Analytics {
    override fun track(event: String, properties: Map<String, Any?>) {
        logInfoWithMetadata("Keepalive event $event", properties)
    }
}
