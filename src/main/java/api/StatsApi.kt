package api

import keepalive.PathMetrics

/** The live connection's path measurements, as the keepalive side reads them. */
interface StatsApi {
    /** The current IWAN and SR path metrics, or null when there are none. */
    suspend fun getPathMetrics(): PathMetrics?
}
