package server

/** A server of the discovery list with its SR routes, as AuthUtils.toDiscoveryModel reads it. */
data class ServerInfo(val id: String, val name: String, val nameEn: String, val routes: List<Route>) {
    data class Route(val id: String, val name: String, val encryptAlgo: String, val status: String)
}
