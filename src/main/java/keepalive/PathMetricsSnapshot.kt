package keepalive

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The path_metrics_ts block: one column per one-minute bucket, named by its epoch minute in [windowMinutes]; every
 * per-path list lines up with it.
 */
@Serializable
data class PathMetricsSnapshot(
    @SerialName("window_minutes") val windowMinutes: List<Long>,
    @Serializable(with = SrPathMetricsTsSerializer::class) val sr: SrPathMetricsTs? = null,
    @Serializable(with = IwanPathMetricsTsSerializer::class) val iwan: IwanPathMetricsTs? = null,
)

object PathMetricsTsSerializer : KSerializer<PathMetricsSnapshot> by PathMetricsSnapshot.serializer()
