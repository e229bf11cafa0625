package app.vpn2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One SR entry of an SR group: signed in to over UDP at its [ingress]. */
@Serializable
data class ProtocolInput(
    val id: Int,
    val name: String,
    @SerialName("encrypt_algo") val encryptAlgo: String,
    val status: String,
    val ingress: Ingress,
) {
    @Serializable
    data class Ingress(val host: String, val port: Int, val mtu: Int)
}
