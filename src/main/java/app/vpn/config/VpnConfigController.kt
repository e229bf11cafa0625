package app.vpn.config

import android.content.Context
import app.vpn2.ServerList
import app.vpn2.ServerListManagerImpl
import app.vpn2.VpnConnectionController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import logging.logDebugWithMetadata
import logging.logWarningWithMetadata
import service.VpnServiceInterface
import server.ServerInfo as SrGroup
import vpn.state.Disconnected
import vpn.state.ServerInfo

/**
 * Holds the server list and the state of its reloads; the tasks in this package are its jobs
 * (one per process, from Koin).
 */
class VpnConfigController(val context: Context) : VpnServiceInterface {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var initialized = false

    /** The service type of the reload in progress or last applied; null after a failed apply. */
    var lastServiceType: String? = null
    /** Domain of the last applied list. */
    var lastDomain: String? = null
    /** SHA-256 of the last applied file, or null. */
    var lastVersion: String? = null

    private val manager = ServerListManagerImpl()

    fun getManager(): ServerListManagerImpl = manager

    /** Makes sure the connection controller exists. */
    fun ensureVpnService() {
        getRuntime()
        initialized = true
    }

    override fun isInitialized(): Boolean = initialized

    override suspend fun initialize(): Result<*> = VpnAdapterInitTask(scope)

    /** Empties the list and forgets its hash, so that the same file applies again on the next reload. */
    fun clearServerList() {
        manager.clear()
        lastVersion = null
    }

    /** Parses the decrypted list and makes it the current one; a list that doesn't parse leaves the old one. */
    fun applyConfiguration(config: String, domain: String, version: String): Result<Unit> = runCatching {
        val list = ServerList.parse(config)
        manager.update(list)
        logDebugWithMetadata(
            "Server list applied",
            mapOf("domain" to domain, "version" to version, "servers" to list.servers.size, "sr_groups" to list.srGroups.size)
        )
    }

    /** The current list; with a provider URL set and no list loaded, it is fetched from the URL first. */
    private suspend fun loadedList(): ServerList {
        if (manager.servers.isEmpty() && manager.srGroups.isEmpty() && manager.serverListUrl != null) {
            manager.update(ServerList.parse(withContext(Dispatchers.IO) { manager.fetchServerList() }))
        }
        return manager.serverList
    }

    suspend fun getServers(): Result<List<ServerInfo>> = runCatching { loadedList().servers }

    suspend fun getSrGroups(): Result<List<SrGroup>> = runCatching { loadedList().srGroups }
}

/** Puts the connection state back to Disconnected whatever it is (ServerListUpdateTask, for forceResetConnectionState). */
internal fun VpnConnectionController.forceReset(reason: String) {
    logWarningWithMetadata("Connection state reset by force", mapOf("reason" to reason, "from" to stateFlow.value.status))
    transitionState(Disconnected.INSTANCE)
}
