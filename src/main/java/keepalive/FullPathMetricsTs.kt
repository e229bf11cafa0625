package keepalive

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The active SR route's full-path round trip and loss per bucket, null where it had none. */
@Serializable
data class FullPathMetricsTs(
    @SerialName("rtt_us") val rtt: List<Int?>,
    val loss: List<Int?>,
)

/** The serializer SrEntryMetricTs uses for its full_path element. */
object FullPathMetricsTsCompanion {
    @JvmField
    val instance: KSerializer<FullPathMetricsTs> = FullPathMetricsTs.serializer()
}
