package app.vpn2

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import logging.logDebugWithMetadata
import vpn.state.ConnectionState
import vpn.state.Disconnected

/**
 * The one connection controller of the process (a Koin singleton): the service and the Flutter
 * handler share it. It holds the connection state, the sign-in session, the tunnel and the data
 * flow; the connect, tunnel and data-path steps are its extension functions in this package.
 */
class VpnConnectionController(val appContext: Context, vpnConfigFactory: Any?) {
    private val state = MutableStateFlow<ConnectionState>(Disconnected.INSTANCE)
    val stateFlow: StateFlow<ConnectionState> = state

    private val stateEventSender = VpnStateEventSender()
    fun getMetrics(): VpnStateEventSender = stateEventSender
    fun getStateEventSender(): VpnStateEventSender = stateEventSender

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // The credentials login stored, for the sign-in of the next connect.
    @Volatile var userName: String? = null
    @Volatile var password: String? = null

    // Every change is published on the flow and sent to the Flutter event sink, in order.
    fun transitionState(newState: ConnectionState) {
        synchronized(state) {
            logDebugWithMetadata("Connection state change",
                mapOf("from" to state.value.status, "to" to newState.status))
            state.value = newState
            stateEventSender.send(newState)
        }
    }
}
