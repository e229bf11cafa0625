package app.vpn2

import app.vpn.config.VpnConfigController
import kotlinx.coroutines.flow.StateFlow
import vpn.state.ConnectionState

/** What the keepalive reports read of the connection: its state, and the server list version (label). */
class ConnectionRepository(val state: StateFlow<ConnectionState>, private val configController: VpnConfigController) {
    val label: String?
        get() = configController.lastVersion
}
