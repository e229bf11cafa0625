package keepalive;

/** What a sample measures: a path's latency, or the active SR route's full-path round trip or loss. */
public enum MetricType {
    LATENCY,
    FULL_PATH_RTT,
    FULL_PATH_LOSS
}
