package keepalive

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One SR route's metrics in a group of the path_metrics block. */
@Serializable
data class SrEntryMetric(
    val id: Int,
    @SerialName("latency_ms") val latencyMs: Int,
    val bandwidth: Int = 0,
    @SerialName("full_path") @Serializable(with = SrFullPathMetricSerializer::class)
    val fullPath: SrFullPathMetric? = null,
)

/** The element serializer of SrGroupMetric.sr. */
object SrGroup : KSerializer<SrEntryMetric> by SrEntryMetric.serializer()
