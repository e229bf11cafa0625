package keepalive

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** The "keepalive" object of the config file: the report URL and the report interval in seconds. */
@Serializable
data class KeepaliveEndpoint(
    val endpoint: String = "",
    val interval: Int = 0,
)

object KeepaliveEndpointSerializer : KSerializer<KeepaliveEndpoint> by KeepaliveEndpoint.serializer()
