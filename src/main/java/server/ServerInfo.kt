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
) {
    /** The answer to getSRGroups, with the group's latency and status as measured. */
    fun toMap(ping: Int, status: String): Map<String, Any?> = mapOf(
        "id" to id,
        "name" to name,
        "name_en" to nameEn,
        "sr" to routes.map { mapOf("id" to it.id, "name" to it.name, "encrypt_algo" to it.encryptAlgo, "status" to it.status) },
        "ping" to ping,
        "status" to status,
    )
}
