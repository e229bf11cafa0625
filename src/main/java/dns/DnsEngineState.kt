package dns

import logging.logDebugWithMetadata

/**
 * The DNS engine's session with the tunnel: the DNS server it serves ([applySession], set once the
 * TUN is up) and the split-DNS queries sent to another server, kept until their answers come back
 * so that the answer can be given the address the query was sent to.
 */
class DnsEngineState {
    @Volatile var host: String? = null
        private set
    @Volatile var port: Int = DnsEngineCore.DNS_PORT
        private set
    @Volatile var ipv6Enabled: Boolean = false
        private set

    /** Where a redirected query was first sent: its address and port. */
    class Redirect(val ip: ByteArray, val port: Int, val target: ByteArray, val targetPort: Int)

    private val redirects = object : LinkedHashMap<Long, Redirect>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, Redirect>) = size > MAX_REDIRECTS
    }

    fun applySession(host: String?, port: Int, ipv6Enabled: Boolean) {
        this.host = host
        this.port = port
        this.ipv6Enabled = ipv6Enabled
        synchronized(redirects) { redirects.clear() }
        logDebugWithMetadata("DNS engine session applied", mapOf("host" to host, "port" to port, "ipv6_enabled" to ipv6Enabled))
    }

    fun remember(clientPort: Int, id: Int, redirect: Redirect) {
        synchronized(redirects) { redirects[key(clientPort, id)] = redirect }
    }

    fun take(clientPort: Int, id: Int): Redirect? = synchronized(redirects) { redirects.remove(key(clientPort, id)) }

    /** Ends the session: no server, no pending redirected queries. */
    fun clear() {
        host = null
        port = DnsEngineCore.DNS_PORT
        synchronized(redirects) { redirects.clear() }
    }

    private fun key(clientPort: Int, id: Int) = (clientPort.toLong() shl 16) or id.toLong()

    private companion object {
        const val MAX_REDIRECTS = 1024
    }
}
