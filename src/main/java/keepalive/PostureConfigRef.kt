package keepalive

import kotlinx.serialization.Serializable

/** Tells that the posture config changed, and its version. */
@Serializable
data class PostureConfigRef(
    val updated: Boolean = false,
    val version: String = "",
)
