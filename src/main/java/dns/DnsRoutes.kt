package dns


/**
 * The IP filter the Dart side loads with `reloadIpFilter`: "address/prefix" rules whose traffic
 * goes through the tunnel (inclusive) or around it (exclusive). A connect in the IPFILTER or
 * CUSTOM routing mode takes them as its routes.
 */
class DnsRoutes {
    @Volatile var inclusive: List<String> = emptyList()
        private set
    @Volatile var exclusive: List<String> = emptyList()
        private set

    fun reload(inclusive: List<String>, exclusive: List<String>) {
        this.inclusive = inclusive.toList()
        this.exclusive = exclusive.toList()
    }

    /** The rules in force, as the controller keeps them for the connection. */
    val routingTable: Map<String, List<String>>
        get() = mapOf("inclusive" to inclusive, "exclusive" to exclusive)
}
