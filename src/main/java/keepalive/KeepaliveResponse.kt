package keepalive

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The keepalive endpoint's reply. `sr_update` is decoded on its own by TypefaceUtils.parseKeepalive, so that a
 * malformed one is ignored instead of failing the whole reply.
 */
@Serializable
data class KeepaliveResponse(
    val posture: PostureConfigRef? = null,
    @SerialName("device_binding") @Serializable(with = DeviceBindingActionSerializer::class)
    val deviceBinding: DeviceBindingAction? = null,
    @Transient val srUpdate: SrUpdateRef? = null,
)
