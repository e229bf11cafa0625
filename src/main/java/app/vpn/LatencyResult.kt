package app.vpn

/** One latency probe of a server: the round trip in ms (and µs), or why it is unreachable. */
data class LatencyResult(
    val latencyMs: Int,
    val isReachable: Boolean,
    val timestamp: Long,
    val error: String? = null,
    val rawLatencyUs: Int? = null,
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "latency_ms" to latencyMs,
        "reachable" to isReachable,
        "timestamp" to timestamp,
        "error" to error,
    )
}
