package app.vpn2

/** Closes a tunnel that failed under the connection: the data flow and interface go, the state stays. */
class CloseTask(private val service: VpnConnectionController) {
    fun close() {
        service.sendClose()
        service.teardownDataFlow()
    }
}
