package keepalive

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One IWAN server in the path_metrics_ts block: its latency per bucket, null where it had none. */
@Serializable
data class LatencyServer(
    @SerialName("server_id") val serverId: Int,
    @SerialName("latency_ms") val latency: List<Int?>,
)

/** The element serializer of IwanPathMetricsTs.servers. */
object ServerLatencyTs {
    @JvmField
    val instance: KSerializer<LatencyServer> = LatencyServer.serializer()
}
