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
import vpn.bridge.CacheFactory

/**
 * The live connection as the keepalive store's network stats read it: the connected IWAN server and the latency
 * its sign-in measured. No SR probes run, so probe and reportSamples have nothing to give.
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

    override suspend fun probe(): ProbeResponse? = null

    override suspend fun reportSamples(): List<SrSample>? = null
}
