package keepalive

/**
 * Builds a request as the engine writes it, with named arguments: [stats] is the path_metrics_ts block. The
 * request carries no posture block, so [posture] takes only null.
 */
fun KeepaliveRequest(
    domain: String,
    type: String,
    oemName: String,
    deviceId: String,
    serverId: String,
    serverlistVersion: String,
    posture: Nothing?,
    stats: PathMetricsSnapshot?,
): KeepaliveRequest =
    KeepaliveRequest(domain, type, oemName, deviceId, serverId, serverlistVersion, null as PathMetrics?, stats)

/** This request with another path_metrics_ts block. */
fun KeepaliveRequest.copy(stats: PathMetricsSnapshot?): KeepaliveRequest =
    KeepaliveRequest(domain, type, oemName, deviceId, serverId, serverlistVersion, pathMetrics, stats)
