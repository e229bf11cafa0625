/*
 * Runs the latency probe within probeConfig.timeoutMs, launching its pings on the timeout block's
 * scope.
 */
package app.vpn2

import app.vpn.LatencyResult
import vpn.state.ServerInfo
import kotlinx.coroutines.withTimeout

internal suspend fun LatencyProbeSupport.latencyProbeTimeout(server: ServerInfo): LatencyResult =
    withTimeout(probeConfig.timeoutMs) {
        latencyProbe(this, server)
    }
