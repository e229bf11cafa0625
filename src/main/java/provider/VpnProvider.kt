package provider

import app.vpn.config.VpnConfigController
import app.vpn2.VpnConnectionController
import connection.ConnectionInfo
import org.koin.java.KoinJavaComponent

/** Gives the keepalive engine the connection it reports on: the process's connection controller. */
class VpnProvider(val service: VpnConnectionController)

/** The connection's server list as the keepalive report names it: the version of the list in use. */
fun VpnConnectionController.getConnectionRepository(): ConnectionInfo = object : ConnectionInfo {
    override val label: String?
        get() = KoinJavaComponent.getOrNull<VpnConfigController>(VpnConfigController::class.java)?.lastVersion
}
