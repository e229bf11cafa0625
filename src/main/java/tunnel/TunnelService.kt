package tunnel

import keepalive.IwanPathMetrics

/** The tunnel side that knows the IWAN servers' latencies and which one is in use. */
interface TunnelService {
    fun currentIwanMetrics(): IwanPathMetrics?
}
