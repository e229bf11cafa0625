/*
 * While started, a network callback is registered with the given controller's listener; on a
 * change, the physical interface name and IPv4 address are read again and compared with the values
 * the controller stored at connect time, and a mismatch goes to the controller's network-error
 * path.
 */
package app.vpn

import android.net.ConnectivityManager
import android.net.NetworkRequest
import app.net.IpAddressUtils
import app.vpn2.VpnConnectionController
import logging.logWarning
import logging.logWarningWithMetadata
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Watches the physical network while connected (NetworkChangeListener). When the interface or
 * address the connection was made over is gone, the tunnel's network has failed.
 */
class VpnStateTracker(private val controller: VpnConnectionController) {
    /**
     * Set by start and cleared only by stop, so stop knows whether a callback may still be
     * registered.
     */
    @JvmField val isActive = AtomicBoolean(false)
    private val listener = NetworkChangeListener(this)

    fun start() {
        isActive.set(true)
        try {
            val cm = controller.appContext.getSystemService(ConnectivityManager::class.java)
            cm?.registerNetworkCallback(NetworkRequest.Builder().build(), listener)
        } catch (e: Exception) {
            // A failed registration is only logged; isActive stays true, so a later stop still
            // tries to unregister.
            logWarning("Network monitoring not started", e)
        }
    }

    fun stop() {
        // Only the call that turns true into false unregisters, so a second stop, or a stop with
        // no start, returns here.
        if (!isActive.getAndSet(false)) return
        try {
            controller.appContext.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(listener)
        } catch (e: Exception) {
            logWarning("Network monitoring not stopped", e)
        }
    }

    companion object {
        @JvmStatic
        fun notifyNetworkChanged(owner: VpnStateTracker) {
            val controller = owner.controller
            val (name, ip) = IpAddressUtils.getPhysicalInterface(controller.appContext)
            if (name == controller.physicalInterfaceName && ip == controller.physicalInterfaceIp) return
            logWarningWithMetadata("Physical network changed under the tunnel", mapOf(
                "was" to "${controller.physicalInterfaceName}/${controller.physicalInterfaceIp}", "now" to "$name/$ip"))
            controller.handleTunNetworkError("Network changed: $name/$ip")
        }
    }
}
