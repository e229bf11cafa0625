package tunnel

import api.StatsApi
import android.content.Context
import keepalive.ActiveRoute
import keepalive.IwanPathMetrics
import keepalive.IwanServerMetric
import keepalive.MetricsSessionStore
import keepalive.NetworkStats
import keepalive.PathMetrics
import telemetry.ProbeResponse
import telemetry.SrSample
import vpn.state.Connected
import vpn.state.IwanMode
import vpn.state.OperationGroup
import vpn.bridge.CacheFactory

/**
 * The live connection as the keepalive store's network stats read it: the connected IWAN server, or the SR route
 * of a connected SR group, and the latency its sign-in measured. No full-path probe runs, so no path report.
 */
class TunnelHandle(private val service: Context, val store: MetricsSessionStore) : TunnelService, StatsApi {

    /** Network stats over this connection, on the wall clock: what the controller's createNetworkStats gives. */
    fun createNetworkStats(): NetworkStats =
        NetworkStats(this, CacheFactory(2, this), this) { System.currentTimeMillis() }

    override fun currentIwanMetrics(): IwanPathMetrics? {
        val state = store.controller.stateFlow.value as? Connected ?: return null
        val server = (state.mode as? IwanMode)?.server ?: return null
        val id = server.id.toIntOrNull() ?: return null
        val servers = ArrayList<IwanServerMetric>()
        state.latencyMs?.let { servers.add(IwanServerMetric(id, it)) }
        return IwanPathMetrics(ActiveRoute(id), servers)
    }

    override suspend fun getPathMetrics(): PathMetrics? =
        currentIwanMetrics()?.let { PathMetrics(1, it, null) }

    // The connected SR route, if the connection goes through an SR group.
    private fun srRoute(): Pair<OperationGroup, Int?>? {
        val state = store.controller.stateFlow.value as? Connected ?: return null
        return (state.mode as? OperationGroup)?.let { it to state.latencyMs }
    }

    override suspend fun probe(): ProbeResponse? =
        srRoute()?.let { (group, _) -> ProbeResponse(null, group.srGroupId to group.srId) }

    override suspend fun reportSamples(): List<SrSample>? =
        srRoute()?.let { (group, latency) -> latency?.let { listOf(SrSample(group.srGroupId, group.srId, it)) } }
}
