package vpn.bridge

import app.vpn.config.ConfigReloadTask
import app.vpn.config.ServerListUrlSetter
import app.vpn.config.VpnConfigController
import auth.support.AuthUtils
import auth.support.toDiscoveryModel
import auth.support.toJsonMap
import android.content.Intent
import app.vpn.LatencyResult
import app.vpn2.LatencyProbeSupport
import app.vpn2.latencyProbeTimeout
import com.talvirel.unimobile.vpn.MobileVpnService
import io.flutter.plugin.common.MethodChannel
import keepalive.MetricsSessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vpn.state.ServerInfo
import org.koin.core.component.get
import service.ServiceEngine

/** The bridge's server-list, ping, keepalive and filter methods. */
object ServerListActions {

    /** The IWAN servers as maps (id, name, hostname, address, port, ip); fetched from the provider URL if none is loaded. */
    suspend fun getServers(handler: VpnChannelHandler, result: MethodChannel.Result) {
        answer(handler, result, handler.get<VpnConfigController>().getServers().map { list -> list.map { it.toMap() } })
    }

    /** The SR groups as maps: id, name, name_en, sr [{id, name, encrypt_algo, status}], ping (-1: not probed), status. */
    suspend fun getSrGroups(handler: VpnChannelHandler, result: MethodChannel.Result) {
        answer(handler, result, handler.get<VpnConfigController>().getSrGroups()
            .map { list -> list.map { AuthUtils.toJsonMap(AuthUtils.toDiscoveryModel(it, -1, "unknown")) } })
    }

    /** The latency of every server of the list: [{server_id, latency_ms, reachable, timestamp, error}]. */
    suspend fun pingServers(handler: VpnChannelHandler, result: MethodChannel.Result) {
        val servers = handler.get<VpnConfigController>().getServers().getOrElse { return answer(handler, result, Result.failure(it)) }
        handler.scope.launch {
            val probe = LatencyProbeSupport()
            val latencies = runCatching {
                servers.map { server -> async { mapOf("server_id" to server.id) + probe.probe(server).toMap() } }.awaitAll()
            }
            withContext(Dispatchers.Main) { answer(handler, result, latencies) }
        }
    }

    /** {"url": ...}: where getServers fetches the list from when none is loaded. */
    suspend fun setServerProviderUrl(handler: VpnChannelHandler, args: Any?, result: MethodChannel.Result) {
        val url = (args as? Map<*, *>)?.get("url") as? String
            ?: return result.error("INVALID_ARGUMENTS", "url is required", null)
        answer(handler, result, handler.get<VpnConfigController>().ServerListUrlSetter(handler.scope, url).map { true })
    }

    /**
     * The keepalive config {domain, type, oem_name, device_id, keepalive {endpoint, interval}, credentials
     * {access_token, refresh_token, app_id, app_secret, device_id}}: saved, and the VPN service reports with it.
     */
    suspend fun reloadKeepalive(handler: VpnChannelHandler, args: Any?, result: MethodChannel.Result) {
        try {
            withContext(Dispatchers.IO) { MetricsSessionStore.saveConfig(handler.context, args) }
        } catch (e: Exception) {
            return result.error("INVALID_ARGUMENTS", "invalid keepalive config: ${e.message}", null)
        }
        MobileVpnService.instance?.getKeepaliveManager()?.reload()
        result.success(true)
    }

    /** Deletes the keepalive config; the reports stop. */
    suspend fun clearKeepalive(handler: VpnChannelHandler, args: Any?, result: MethodChannel.Result) {
        withContext(Dispatchers.IO) { MetricsSessionStore.deleteConfig(handler.context) }
        MobileVpnService.instance?.getKeepaliveManager()?.clear()
        result.success(true)
    }

    // The rules take effect on the next connect (IP filter) and the next DNS query (domain filter).
    suspend fun reloadIpFilter(handler: VpnChannelHandler, args: Any?, result: MethodChannel.Result) {
        try {
            handler.get<ServiceEngine>().reloadIpFilter(args)
        } catch (e: IllegalArgumentException) {
            return result.error("INVALID_ARGUMENTS", e.message, null)
        }
        result.success(true)
    }

    suspend fun reloadDomainFilter(handler: VpnChannelHandler, args: Any?, result: MethodChannel.Result) {
        try {
            handler.get<ServiceEngine>().reloadDomainFilter(args)
        } catch (e: IllegalArgumentException) {
            return result.error("INVALID_ARGUMENTS", e.message, null)
        }
        result.success(true)
    }

    /** {"domain", "version", "file_path"}: validates, decrypts and applies the encrypted list file; true when applied or unchanged. */
    suspend fun reloadServerList(handler: VpnChannelHandler, args: Any?, result: MethodChannel.Result) {
        val map = args as? Map<*, *>
        val domain = map?.get("domain") as? String
        val version = map?.get("version") as? String
        val filePath = map?.get("file_path") as? String
        if (domain == null || version == null || filePath == null) {
            return result.error("INVALID_ARGUMENTS", "domain, version and file_path are required", null)
        }
        answer(handler, result, handler.get<VpnConfigController>().ConfigReloadTask(handler.scope, "serverlist", domain, version, filePath).map { true })
    }

    /** {"server": id}: the latency of that server of the list. */
    suspend fun pingServer(handler: VpnChannelHandler, args: Any?, result: MethodChannel.Result) {
        val id = (args as? Map<*, *>)?.get("server")?.toString()
        val servers = handler.get<VpnConfigController>().getServers().getOrElse { return answer(handler, result, Result.failure(it)) }
        val server = servers.firstOrNull { it.id == id } ?: return result.error("INVALID_ARGUMENTS", "Unknown server: $id", null)
        handler.scope.launch {
            val latency = runCatching { mapOf("server_id" to server.id) + LatencyProbeSupport().probe(server).toMap() }
            withContext(Dispatchers.Main) { answer(handler, result, latency) }
        }
    }

    /** {"group_id": id}: the VPN service connects through that SR group of the list. */
    suspend fun connectSr(handler: VpnChannelHandler, args: Any?, result: MethodChannel.Result) {
        val groupId = ((args as? Map<*, *>)?.get("group_id") as? Number)?.toInt()
        val groups = handler.get<VpnConfigController>().getSrGroups().getOrElse { return answer(handler, result, Result.failure(it)) }
        if (groups.none { it.id == groupId }) return result.error("INVALID_ARGUMENTS", "Unknown SR group: $groupId", null)
        handler.context.startService(Intent(handler.context, MobileVpnService::class.java)
            .setAction("com.talvirel.unimobile.CONNECT_SR").putExtra("group_id", groupId))
        result.success(true)
    }

    // A probe always answers: its own timeout comes back as the "Timeout" error.
    private suspend fun LatencyProbeSupport.probe(server: ServerInfo): LatencyResult = try {
        latencyProbeTimeout(server)
    } catch (e: TimeoutCancellationException) {
        LatencyResult(0, false, System.currentTimeMillis(), "Timeout")
    }

    private fun answer(handler: VpnChannelHandler, result: MethodChannel.Result, outcome: Result<Any>) {
        outcome.fold({ result.success(it) }, { e ->
            val (code, message) = handler.mapError(e)
            result.error(code, message, null)
        })
    }
}
