package app.vpn2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock
import logging.logDebug
import vpn.state.Disconnected
import vpn.state.Disconnecting

/**
 * Takes the connection down: Disconnecting, CLOSE to the gateway, the data flow and the interface
 * closed, the session dropped, then Disconnected. A second request while one runs waits for it.
 */
class DisconnectTask(private val service: VpnConnectionController) {
    suspend fun disconnect() {
        lock.withLock {
            if (service.stateFlow.value is Disconnected) return
            service.transitionState(Disconnecting())
            // The CLOSE and the teardown touch the network: never on the main thread.
            withContext(Dispatchers.IO) {
                service.sendClose()
                service.teardownDataFlow()
            }
            service.tunnelProvider = null
            service.authSession = null
            service.currentServer = null
            service.transitionState(Disconnected.INSTANCE)
            logDebug("Disconnect completed")
        }
    }

    private companion object {
        val lock = Mutex()
    }
}
