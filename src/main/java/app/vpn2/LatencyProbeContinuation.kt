package app.vpn2

import vpn.state.ServerInfo
import app.vpn.LatencyResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.TimeoutCancellationException

/**
 * Runs three pings concurrently on the caller's scope and reports failures as an unreachable
 * result rather than throwing; a cancellation of the caller is rethrown.
 */
internal suspend fun LatencyProbeSupport.latencyProbe(scope: CoroutineScope, server: ServerInfo): LatencyResult {
    val startTime = System.currentTimeMillis()

    return try {
        // Resolve IP from shared cache first; DNS fallback only on miss.
        val targetIp = resolvedAddresses[server.address] ?: withContext(Dispatchers.IO) {
            resolveAddress(server.address)
        }
        // A failed lookup returns early, so nothing is cached for this address.
        if (targetIp == null) {
            return LatencyResult(
                latencyMs = 0,
                isReachable = false,
                timestamp = System.currentTimeMillis(),
                error = "DNS resolution failed"
            )
        }
        // Written only on a miss, so an existing cache entry is never overwritten.
        if (!resolvedAddresses.containsKey(server.address)) {
            resolvedAddresses[server.address] = targetIp
        }

        // Multiple ping attempts
        val results = (1..3).map { count ->
            scope.async {
                singlePing(targetIp, server, count)
            }
        }.map { deferred ->
            try {
                deferred.await()
            } catch (e: CancellationException) {
                // The probe's own cancellation or timeout ends the probe, not just this attempt.
                throw e
            } catch (e: Exception) {
                // A failed attempt counts as no response, so one bad ping cannot fail the whole
                // probe.
                Pair(0, false)
            }
        }

        // Process results - only count successful pings with latency > 0
        val successfulPings = results.filter { it.second && it.first > 0 }.map { it.first }

        if (successfulPings.isEmpty()) {
            return LatencyResult(
                latencyMs = 0,
                isReachable = false,
                timestamp = System.currentTimeMillis(),
                error = "No response from server"
            )
        }

        // Latency of the fastest successful ping
        val bestLatency = successfulPings.minOrNull() ?: 0

        // Convert microseconds to milliseconds, at least 1 ms for a positive value
        val latencyMs = if (bestLatency > 0) (bestLatency / 1000).coerceAtLeast(1) else 0

        // rawLatencyUs keeps the unrounded value. For example, 800 µs gives latencyMs 1 and 1500
        // µs also gives 1.
        LatencyResult(
            latencyMs = latencyMs,
            isReachable = true,
            timestamp = System.currentTimeMillis(),
            rawLatencyUs = bestLatency
        )

    } catch (e: TimeoutCancellationException) {
        // This handler must stay above the generic Exception handler, because
        // TimeoutCancellationException is itself an Exception.
        LatencyResult(
            latencyMs = 0,
            isReachable = false,
            timestamp = System.currentTimeMillis(),
            error = "Timeout"
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        LatencyResult(
            latencyMs = 0,
            isReachable = false,
            timestamp = System.currentTimeMillis(),
            error = e.message
        )
    }
}
