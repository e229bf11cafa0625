package keepalive

import app.crypto.mac.Analytics
import app.keepalive.KeepaliveClient
import com.talvirel.unimobile.keepalive.UnauthorizedError
import connection.ConnectionInfo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import logging.logDebug
import logging.logDebugWithMetadata
import logging.logError
import logging.logErrorWithMetadata
import logging.logInfo
import provider.VpnProvider
import provider.getConnectionRepository
import vpn.state.Connected
import vpn.state.IwanMode

/**
 * Core keepalive engine that sends periodic heartbeat signals
 * to indicate the agent is running and reachable.
 *
 * On a check signal: fetches network stats, sends keepalive with stats,
 * commits stats only after a successful send, then waits interval before next check.
 *
 * @property configLoader Configuration loader for keepalive settings
 */
class KeepaliveEngine(
    private val configLoader: KeepaliveManager,
    private val client: KeepaliveClient,
    private val tunnelProvider: VpnProvider? = null,
    private val analytics: Analytics? = null,
    parentScope: CoroutineScope? = null,
    private val serverlistProvider: VpnProvider? = null,
) {
    // Child of the parent scope's job, if any
    val scopeJob = Job(parentScope?.coroutineContext?.get(Job))
    /**
     * The scope's job is a plain Job, not a SupervisorJob, so a failure in one loop also cancels
     * the other. Cancelling the parent job cancels both loops.
     */
    private val scope = CoroutineScope(Dispatchers.Default + scopeJob)
    private val mutex = Mutex()
    private var reportJob: Job? = null
    private var syncJob: Job? = null

    /**
     * This is written under the mutex by start/stop and read by loops on Dispatchers.Default
     * without the lock.
     */
    @Volatile
    var running = false

    // Maximum wait for a check signal in milliseconds (30 seconds)
    @Volatile
    var checkDelayMs: Long = 30_000L
    // Initial retry delay in milliseconds (1 second)
    @Volatile
    private var retryDelayMs: Long = 1_000L
    // Current backoff delay in milliseconds
    @Volatile
    private var backoffMs: Long = 1_000L

    // Channel for signaling heartbeat events
    private val signalChannel = Channel<Unit>(Channel.CONFLATED)
    // Network stats collector for inline stats in heartbeat
    @Volatile
    private var statsCollector: NetworkStats? = null

    /** The network stats whose metrics ride along with each report. */
    var networkStats: NetworkStats?
        get() = statsCollector
        set(value) { statsCollector = value }

    /**
     * Computes the effective report interval from configLoader.
     * Falls back to 600s if the interval is missing or not positive.
     */
    fun getReportIntervalMs(): Long {
        val intervalSec = configLoader.getConfig()?.keepalive?.interval
        // A null, zero or negative interval falls back to 600 s. For example, an interval of 45
        // gives 45_000 ms, and 0 gives 600_000 ms.
        val effectiveSec = if (intervalSec != null && intervalSec > 0) intervalSec else 600
        return effectiveSec * 1_000L
    }

    /**
     * Inner loop: heartbeat check + keepalive send + wait for next signal.
     */
    private suspend fun reportLoop() {
        logDebugWithMetadata(
            "Keepalive report loop starting",
            mapOf("effective_interval_sec" to getReportIntervalMs() / 1000L)
        )
        try {
            while ( this.running) {
                // Check if coroutine is still active
                val ctx = kotlin.coroutines.coroutineContext[Job]
                if (ctx != null && !ctx.isActive) {
                    break
                }

                val effectiveDelayMs = this.getReportIntervalMs()
                var done = false
                // Wait for next signal or timeout
                val result = withTimeoutOrNull(effectiveDelayMs) {
                    signalChannel.receive()
                    true
                }
                // stop() may have cleared running during the wait. Re-checking it here keeps a
                // heartbeat from going out after shutdown began.
                if (!this.running) break
                // withTimeoutOrNull returns null on timeout, so a timeout sends a heartbeat
                // without stats.
                done = result ?: false

                // Send heartbeat with stats if done signal received, else without stats
                if (done) {
                    this.checkAndSend()
                } else {
                    this.sendHeartbeat(false)
                }
            }
        } catch (e: CancellationException) {
            // Expected during shutdown
            logDebug("Keepalive report loop stopped by cancellation")
        }
    }

    /**
     * Checks stats and sends keepalive if needed.
     * Called when a check signal was received before the interval elapsed.
     */
    private suspend fun checkAndSend() {
        // Wait briefly for a further signal before draining
        withTimeoutOrNull(checkDelayMs) {
            // A timeout here is not an error. The check proceeds either way after waiting up to
            // checkDelayMs.
            signalChannel.receive()
        }

        // Drain any pending signals
        while (signalChannel.tryReceive().isSuccess) {
        }

        // Check if still running
        if (!running) return

        // Check if coroutine is still active
        val ctx = kotlin.coroutines.coroutineContext[Job]
        if (ctx != null && !ctx.isActive) return

        // It's time to check, send heartbeat
        statsCollector?.updateStats(true)
        // The stats are refreshed before the heartbeat so that the fetch inside sendHeartbeat sees
        // them.
        sendHeartbeat(true)
    }

    /**
     * Sends keepalive heartbeat to server.
     * If a stats collector is wired, includes network stats in the request.
     * Stats are committed only after a successful response.
     * @param sendStats passed to the stats collector when fetching stats
     */
    private suspend fun sendHeartbeat(sendStats: Boolean) {
        val cfg = this.configLoader.getConfig()
        if (cfg == null) {
            logError("Keepalive config not available, skipping heartbeat", null)
            return
        }

        // Values are trimmed, so whitespace-only endpoints or tokens count as missing here.
        val endpoint = cfg.keepalive.endpoint.trim()
        val accessToken = cfg.credentials.accessToken.trim()
        // Check credentials before sending
        if (endpoint.isEmpty() || accessToken.isEmpty()) {
            logDebugWithMetadata(
                "Keepalive endpoint/credentials not configured, skipping heartbeat",
                mapOf(
                    "has_endpoint" to endpoint.isNotEmpty(),
                    "has_access_token" to accessToken.isNotEmpty()
                )
            )
            return
        }

        // Get server_id from tunnel provider mode
        var serverId = ""
        if (this.tunnelProvider != null) {
            val actualState = this.tunnelProvider.service.stateFlow.value
            // serverId stays empty unless the tunnel is Connected in IwanMode with a server set.
            if (actualState is Connected) {
                val mode = actualState.mode
                if (mode is IwanMode) {
                    serverId = mode.server?.id ?: ""
                }
            }
        }

        // Get serverlistVersion from ConnectionInfo if available
        var serverlistVersion = ""
        if (this.serverlistProvider != null) {
            val connInfo = this.serverlistProvider.service.getConnectionRepository() as ConnectionInfo
            serverlistVersion = connInfo.label ?: ""
        }

        // Build base request
        var request = KeepaliveRequest(
            domain = cfg.domain,
            type = cfg.type,
            oemName = cfg.oemName,
            deviceId = cfg.deviceId,
            serverId = serverId,
            serverlistVersion = serverlistVersion,
            posture = null,
            stats = null
        )

        // Include stats if collector is wired
        val collector = this.statsCollector
        var token: CommitToken? = null
        if (collector != null) {
            // The token ties this fetch to the later commit. If the send throws, the commit is
            // skipped and these stats stay uncommitted.
            val (stats, commitToken) = collector.fetchAndRecord(sendStats)
            token = commitToken
            request = request.copy(stats = stats)
        }

        try {
            // Send keepalive
            val resp = this.client.sendWithRetry(endpoint, cfg.credentials, request)

            // Commit stats only after a successful send
            if (collector != null && token != null) {
                // Reached only when sendWithRetry returned without throwing. Both catch blocks
                // below bypass the commit.
                collector.commit(token)
            }

            // Handle posture config update notification
            resp.posture?.let { posture ->
                if (posture.updated) {
                    this.onPostureConfigUpdated(posture)
                }
            }

            // Handle device binding action
            resp.deviceBinding?.let { binding ->
                if (binding.action == "revoke") {
                    val reason = binding.reason ?: ""
                    this.analytics?.track(
                        event = "device_binding_revoke",
                        properties = mapOf(
                            "action" to "revoke",
                            "reason" to reason,
                        )
                    )
                }
            }

            // Handle SR config update
            resp.srUpdate?.let { sr ->
                if (sr.updated) {
                    this.onSrConfigUpdated(sr)
                }
            }
        } catch (e: UnauthorizedError) {
            // This is caught ahead of the generic Exception handler so a 401 gets its own log
            // line.
            logErrorWithMetadata(
                "Keepalive failed: unauthorized (401)",
                mapOf("error" to (e.message ?: "unknown")),
                null
            )
        } catch (e: Exception) {
            // simpleName is null for anonymous classes, so the type is logged as an empty string.
            val errorType = e::class.simpleName ?: ""
            logErrorWithMetadata(
                "Keepalive failed",
                mapOf(
                    "error" to (e.message ?: "unknown"),
                    "error_type" to errorType
                ),
                null
            )
        }
    }

    /**
     * Handles posture_config_updated notification from server.
     * Emits analytics event and logs.
     */
    private fun onPostureConfigUpdated(posture: PostureConfigRef) {
        // Emit analytics event
        this.analytics?.track(
            event = "posture_config_updated",
            properties = mapOf(
                "version" to posture.version,
                "source" to "keepalive"
            )
        )

        logDebugWithMetadata(
            "Emitted posture_config_updated event",
            mapOf("version" to posture.version)
        )
    }

    /**
     * Handles sr_config_updated notification from server.
     * Emits sr_config_updated analytics event.
     */
    private fun onSrConfigUpdated(sr: SrUpdateRef) {
        // Emit analytics event
        this.analytics?.track(
            event = "sr_config_updated",
            properties = mapOf(
                "version" to sr.version,
                "hash" to sr.hash,
                "source" to "keepalive"
            )
        )

        logDebugWithMetadata(
            "Emitted sr_config_updated event",
            mapOf("version" to sr.version)
        )
    }

    /**
     * Starts the keepalive engine with thread-safe state transition.
     */
    suspend fun start() {
        // The mutex serializes start and stop, so two concurrent starts cannot launch duplicate
        // loops.
        this.mutex.withLock {
            if ( this.running) {
                logInfo("Keepalive engine already running, skipping start")
                return
            }

            // Check config before starting engine
            val cfg = this.configLoader.getConfig()

            if (cfg == null) {
                logDebug("Keepalive config not loaded, engine not started")
                return
            }

            // These checks do not trim. sendHeartbeat applies the stricter trimmed check on every
            // send.
            if (cfg.keepalive.endpoint.isEmpty()) {
                logDebug("Keepalive endpoint not configured, engine not started")
                return
            }

            if (cfg.credentials.accessToken.isEmpty()) {
                logDebug("Keepalive credentials not configured, engine not started")
                return
            }

            // running must be true before the launches below, or both loops would exit on their
            // first condition check.
            this.running = true
            val intervalSec = cfg.keepalive.interval

            logDebugWithMetadata(
                "Keepalive engine starting",
                mapOf("interval_sec" to intervalSec)
            )

            // Start two independent coroutines: reportLoop and the sync loop
            this.reportJob = this.scope.launch {
                this@KeepaliveEngine.reportLoop()
            }

            // The channel is CONFLATED, so trySend never suspends. Unconsumed signals collapse
            // into one pending signal.
            this.syncJob = this.scope.launch {
                // Periodically signals the report loop to run a check
                while (this@KeepaliveEngine.running) {
                    // The delay comes before the send, so the first signal arrives only after
                    // checkDelayMs.
                    delay(this@KeepaliveEngine.checkDelayMs)
                    this@KeepaliveEngine.signalChannel.trySend(Unit)
                }
            }
        }
    }

    /**
     * Stops the keepalive engine with thread-safe state transition.
     */
    suspend fun stop() {
        this.mutex.withLock {
            if ( this.running) {
                logDebug("Stopping keepalive engine")

                // This is cleared before cancelling, so both loops also stop at their next running
                // check.
                this.running = false

                // Cancel jobs and wait for them to complete
                this.reportJob?.cancelAndJoin()
                this.reportJob = null

                this.syncJob?.cancelAndJoin()
                this.syncJob = null

                logDebug("Keepalive engine stopped")
            } else {
                logInfo("Keepalive engine already stopped, skipping")
            }
        }
    }

}
