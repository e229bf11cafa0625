package keepalive

import app.crypto.mac.Analytics
import com.talvirel.unimobile.vpn.MobileVpnService
import logging.logInfoWithMetadata

/** Reports the keepalive engine's events for the VPN service: each goes to the log with its properties. */
class KeepaliveCallback(private val service: MobileVpnService) : Analytics {
    override fun track(event: String, properties: Map<String, Any?>) {
        logInfoWithMetadata("Keepalive event $event", properties)
    }
}
