/*
 * Collects path-quality measurements under one mutex and feeds them into a PathMetricsTracker.
 * Each refresh probes the stats API and the tunnel's IWAN metrics, picks the active path with
 * buildResult, gives it to the tracker, and adds the probe's full-path RTT and loss to the current
 * bucket. updateStats also stores per-server latency samples, but only on a throttled schedule or
 * after timeSource changes. fetchAndRecord returns a snapshot with a token that commit later
 * passes back so the tracker can drop stale buckets.
 */
package keepalive

import java.io.Serializable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import telemetry.PathReport
import telemetry.ProbeResponse
import api.StatsApi
import tunnel.TunnelService
import vpn.bridge.CacheFactory

class NetworkStats(
    val api: StatsApi,
    val connection: CacheFactory,
    val fallbackApi: StatsApi,
    val clock: () -> Long
) {
    /**
     * Clock reading of the last sample gathering in updateStats; it is null until the first one,
     * which forces gathering.
     */
    var lastProbeTime: Long? = null
    val mutex = Mutex()
    /**
     * Set when timeSource yields a new value; it forces gathering in that same call and is cleared
     * there.
     */
    var changed = false
    val recorder = PathMetricsTracker(clock)
    /**
     * Last timeSource value seen by updateStats; starting as null makes the first call count as a
     * change.
     */
    var lastTime: ULong? = null

    /**
     * Volatile so that a replaced source is visible to the coroutine that next reads it under the
     * mutex; the default always yields 0.
     */
    @Volatile
    var timeSource: () -> ULong = { 0UL }

    suspend fun commit(committed: CommitToken) {
        mutex.withLock {
            recorder.dropStaleBuckets(committed)
        }
    }

    /**
     * Returns the tracker's snapshot, which may be null, paired with the token to hand to commit;
     * includeCurrentWindow is passed straight to snapshot.
     */
    suspend fun fetchAndRecord(includeCurrentWindow: Boolean): Pair<PathMetricsSnapshot?, CommitToken> {
        return mutex.withLock {
            val now = timeSource()
            // A missing probe becomes an empty response, so buildResult falls through to the IWAN
            // path.
            val probe = api.probe() ?: ProbeResponse(null, null)
            // The cast throws if the connection's service is not a TunnelService.
            val iwan = (connection.service as TunnelService).currentIwanMetrics()
            val activeState = buildResult(probe, iwan)
            recorder.updateActive(now.toLong(), activeState)
            probe.report?.let { recordPathStats(it) }
            recorder.snapshot(includeCurrentWindow, activeState)
        }
    }

    /**
     * Both callers here run this with the mutex held; it mutates the tracker's maps and buckets
     * directly.
     */
    fun recordPathStats(report: PathReport) {
        // Only positive round-trip times that fit in an Int are recorded.
        val validRtt = if (report.rtt == 0u || report.rtt > Int.MAX_VALUE.toUInt()) -1 else report.rtt.toInt()
        if (validRtt <= 0) return
        val route = PathKey(PathKind.SR, 0, report.groupId, report.srId)
        val lastTimestamp = recorder.fullPathSamples[route]
        // A report whose timestamp matches the one last stored for this route is a repeat and is
        // skipped, so it is not counted twice.
        if (lastTimestamp == null || lastTimestamp != report.timestamp) {
            recorder.fullPathSamples[route] = report.timestamp
            // The timestamp is stored before the bucket is looked up, so if currentBucket is null
            // after rotating, this report is dropped and not retried.
            recorder.rotateBucket()
            recorder.currentBucket?.let { bucket ->
                val rttKey = BucketMetricKey(route, MetricType.FULL_PATH_RTT)
                val rtt = bucket.samples.getOrPut(rttKey) { CommitCounter() }
                // RTTs 20 and 30 give a sum of 50 and a count of 2, a mean of 25.
                rtt.sum += validRtt.toLong()
                rtt.count += 1
            }
            recorder.currentBucket?.let { bucket ->
                val lossKey = BucketMetricKey(route, MetricType.FULL_PATH_LOSS)
                val loss = bucket.samples.getOrPut(lossKey) { CommitCounter() }
                loss.sum += report.lost.toLong()
                loss.count += 1
            }
        }
    }

    /**
     * Adds one latency sample per IWAN server and one per SR entry from reportSamples. The active
     * IWAN server is dropped when its latency is below 1, while other servers are kept at any
     * latency.
     */
    suspend fun buildSamples(iwan: IwanPathMetrics?): List<Sample> {
        val samples = mutableListOf<Sample>()
        if (iwan != null) {
            val activeServerId = iwan.active?.serverId
            iwan.servers?.forEach { server ->
                if (activeServerId != null && server.serverId == activeServerId) {
                    if (server.latencyMs < 1) {
                    } else {
                        samples.add(
                            Sample(
                                PathKey(PathKind.IWAN, server.serverId, 0, 0),
                                MetricType.LATENCY,
                                server.latencyMs
                            )
                        )
                    }
                } else {
                    samples.add(
                        Sample(
                            PathKey(PathKind.IWAN, server.serverId, 0, 0),
                            MetricType.LATENCY,
                            server.latencyMs
                        )
                    )
                }
            }
        }
        // A null reply adds no SR samples.
        api.reportSamples()?.forEach { sample ->
            samples.add(
                Sample(
                    PathKey(PathKind.SR, 0, sample.groupId, sample.srId),
                    MetricType.LATENCY,
                    sample.value
                )
            )
        }
        return samples
    }

    /**
     * Probes and updates the active path on every call, but gathers and stores latency samples
     * only when the throttle below allows it.
     */
    suspend fun updateStats(ignoreInterval: Boolean) {
        mutex.withLock {
            val nextTime = timeSource()
            if (lastTime != nextTime) {
                changed = true
                lastTime = nextTime
            }
            val last = lastProbeTime
            // Samples are gathered when asked to ignore the interval, when timeSource changed, on
            // the first call, or once clock() has advanced 15_000 since the last gathering (last
            // 100_000: 114_999 skips, 115_000 gathers).
            val shouldFetchSamples = ignoreInterval
                    || changed
                    || last == null
                    || clock() - last >= 15_000L
            val probe = api.probe() ?: ProbeResponse(null, null)
            val iwan = (connection.service as TunnelService).currentIwanMetrics()
            val activeState = buildResult(probe, iwan)
            // When not gathering, buildSamples is skipped entirely, so reportSamples is not
            // called.
            val samples = if (shouldFetchSamples) buildSamples(iwan) else emptyList()
            recorder.updateActive(nextTime.toLong(), activeState)
            probe.report?.let { recordPathStats(it) }
            if (shouldFetchSamples) {
                for (sample in samples) {
                    // Each sample rotates first, so it lands in whichever bucket is current at
                    // that moment.
                    recorder.rotateBucket()
                    recorder.currentBucket?.add(sample)
                }
                // The timestamp is reset only after gathering, so skipped calls do not push the
                // next gathering back.
                lastProbeTime = clock()
                changed = false
            }
        }
    }

    companion object {
        /**
         * An SR sample in the probe wins over the IWAN active server; with neither, the default
         * ActiveState is returned.
         */
        fun buildResult(probe: ProbeResponse, iwan: IwanPathMetrics?): ActiveState {
            val sr = probe.sample
            if (sr != null) {
                val (group, service) = sr
                return ActiveState(true, PathKey(PathKind.SR, 0, group, service))
            }
            val active = iwan?.active
            if (active != null) {
                return ActiveState(true, PathKey(PathKind.IWAN, active.serverId, 0, 0))
            }
            return ActiveState()
        }
    }
}
