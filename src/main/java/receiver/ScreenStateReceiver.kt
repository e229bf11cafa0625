package receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.talvirel.unimobile.vpn.MobileVpnService
import logging.logDebugWithMetadata

/** Screen on and off while the VPN service runs: logged with the service's memory use. */
class ScreenStateReceiver(private val service: MobileVpnService) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        logDebugWithMetadata("Screen state changed", mapOf("action" to (intent.action ?: "null")))
        service.logMemoryUsage()
    }
}
