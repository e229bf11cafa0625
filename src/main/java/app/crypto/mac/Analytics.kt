package app.crypto.mac

/** Where the keepalive engine reports what the endpoint told it (config updates, device-binding actions). */
interface Analytics {
    fun track(event: String, properties: Map<String, Any?>)
}
