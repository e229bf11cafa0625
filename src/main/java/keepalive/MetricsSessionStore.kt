package keepalive

import android.content.Context
import app.crypto.mac.Analytics
import app.crypto.mac.MacCalculator
import app.keepalive.KeepaliveClient
import app.vpn2.VpnConnectionController
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import logging.logWarningWithMetadata
import org.koin.java.KoinJavaComponent
import provider.VpnProvider
import vpn.state.Connected
import vpn.state.ConnectionError
import vpn.state.Disconnected

/** The engine's name for the store it reads its config from. */
typealias KeepaliveManager = MetricsSessionStore

/**
 * The VPN service's keepalive side: it holds the config that reloadKeepalive saved and runs the engine while
 * the connection is up, with the service's network stats. The engine's events go to [statusCallback].
 */
class MetricsSessionStore(private val service: Context, private val scope: CoroutineScope) : Analytics {
    /** The process's connection controller, whose state the reports follow. */
    val controller: VpnConnectionController = KoinJavaComponent.get(VpnConnectionController::class.java)

    var lifecycleCallback: KeepaliveCallback? = null
    var sessionCallback: KeepaliveCallback? = null
    var statusCallback: KeepaliveCallback? = null
    var macCalculator: MacCalculator? = null
    var networkStats: NetworkStats? = null
    var engine: KeepaliveEngine? = KeepaliveEngine(
        this, KeepaliveClient { attempt -> delay(RETRY_DELAY_MS * attempt) }, VpnProvider(controller), this, scope,
        VpnProvider(controller),
    )

    /** Reads the config file off the caller's thread. */
    val scheduler: ExecutorService = Executors.newSingleThreadExecutor()

    @Volatile
    private var config: KeepaliveConfigFile? = null

    init {
        scope.launch {
            reload()
            controller.stateFlow.collect { state ->
                when (state) {
                    is Connected -> {
                        // A new connection is a new metrics session.
                        networkStats?.timeSource = { state.connectedSince.toULong() }
                        engine?.start()
                    }
                    is Disconnected, is ConnectionError -> engine?.stop()
                    else -> {}
                }
            }
        }
    }

    fun getConfig(): KeepaliveConfigFile? = config

    /** Reads the saved config again; a running engine restarts with it, and on a live connection a stopped one starts. */
    suspend fun reload() {
        config = withContext(scheduler.asCoroutineDispatcher()) { readConfig(service) }
        val current = engine ?: return
        if (current.running || controller.stateFlow.value is Connected) {
            current.stop()
            current.start()
        }
    }

    /** Forgets the config and stops the reports. */
    suspend fun clear() {
        config = null
        engine?.stop()
    }

    override fun track(event: String, properties: Map<String, Any?>) {
        statusCallback?.track(event, properties)
    }

    companion object {
        const val RETRY_DELAY_MS = 1_000L

        private fun configFile(context: Context) = File(context.filesDir, "keepalive.json")

        /**
         * Saves the config the Dart side passes: {domain, type, oem_name, device_id, keepalive: {endpoint, interval},
         * credentials: {access_token, refresh_token, app_id, app_secret, device_id}}. Throws when it does not parse.
         */
        fun saveConfig(context: Context, args: Any?) {
            val text = toJson(args).toString()
            KeepaliveJson.json.decodeFromString(KeepaliveConfigFile.Companion.serializer(), text)
            configFile(context).writeText(text)
        }

        fun deleteConfig(context: Context) {
            configFile(context).delete()
        }

        fun readConfig(context: Context): KeepaliveConfigFile? {
            val file = configFile(context)
            if (!file.exists()) return null
            return try {
                KeepaliveJson.json.decodeFromString(KeepaliveConfigFile.Companion.serializer(), file.readText())
            } catch (e: Exception) {
                logWarningWithMetadata("Unreadable keepalive config", mapOf("error" to e.message), e)
                null
            }
        }

        private fun toJson(value: Any?): JsonElement = when (value) {
            null -> JsonNull
            is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJson(v) })
            is List<*> -> JsonArray(value.map { toJson(it) })
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            else -> JsonPrimitive(value.toString())
        }
    }
}
