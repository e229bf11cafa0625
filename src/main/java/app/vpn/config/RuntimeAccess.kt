package app.vpn.config

import app.vpn2.VpnConnectionController
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.java.KoinJavaComponent
import vpn.state.ConnectionState

/** The connection controller of the process, which the config tasks act on. */
fun VpnConfigController.getRuntime(): VpnConnectionController =
    KoinJavaComponent.get(VpnConnectionController::class.java)

/**
 * Suspends until the connection reaches a state of the given kind, or the time is up (false). It
 * never blocks the thread, so the service's main-thread work goes on meanwhile.
 */
suspend fun VpnConfigController.waitForState(state: ConnectionState, timeoutMs: Long): Boolean =
    withTimeoutOrNull(timeoutMs) { getRuntime().stateFlow.first { it.javaClass == state.javaClass } } != null
