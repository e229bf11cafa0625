package api

import keepalive.PathMetrics
import telemetry.ProbeResponse
import telemetry.SrSample

/** The live connection's path measurements, as the keepalive side reads them. */
interface StatsApi {
    /** The current IWAN and SR path metrics, or null when there are none. */
    suspend fun getPathMetrics(): PathMetrics?

    /** The latest SR probe, or null when there is none. */
    suspend fun probe(): ProbeResponse?

    /** The SR routes' latest latencies, or null when there are none. */
    suspend fun reportSamples(): List<SrSample>?
}
