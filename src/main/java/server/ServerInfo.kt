package server

import app.vpn2.ProtocolInput
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One SR group of the server list with its SR entries ([routes]), each reached through its ingress. */
@Serializable
data class ServerInfo(
    val id: Int,
    val name: String,
    @SerialName("name_en") val nameEn: String,
    @SerialName("sr") val routes: List<ProtocolInput>,
)
