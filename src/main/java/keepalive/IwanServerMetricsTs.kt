package keepalive

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One IWAN server's latency in the path_metrics block. */
@Serializable
data class IwanServerMetric(
    @SerialName("server_id") val serverId: Int,
    @SerialName("latency_ms") val latencyMs: Int,
)

/** The element serializer of IwanPathMetrics.servers. */
object IwanServerMetricsTs {
    @JvmField
    val instance: KSerializer<IwanServerMetric> = IwanServerMetric.serializer()
}
