package vpn.bridge

import io.flutter.plugin.common.MethodChannel

/** The bridge's server-list, ping, keepalive and filter methods. */
object ServerListActions {

    suspend fun getServers(handler: VpnChannelHandler, result: MethodChannel.Result) {
        result.notImplemented()
    }

    suspend fun getSrGroups(handler: VpnChannelHandler, result: MethodChannel.Result) {
        result.notImplemented()
    }

    suspend fun pingServers(handler: VpnChannelHandler, result: MethodChannel.Result) {
        result.notImplemented()
    }

    suspend fun setServerProviderUrl(handler: VpnChannelHandler, args: Any?, result: MethodChannel.Result) {
        result.notImplemented()
    }

    suspend fun reloadKeepalive(handler: VpnChannelHandler, args: Any?, result: MethodChannel.Result) {
        result.notImplemented()
    }

    suspend fun clearKeepalive(handler: VpnChannelHandler, args: Any?, result: MethodChannel.Result) {
        result.notImplemented()
    }

    suspend fun reloadIpFilter(handler: VpnChannelHandler, args: Any?, result: MethodChannel.Result) {
        result.notImplemented()
    }

    suspend fun reloadDomainFilter(handler: VpnChannelHandler, args: Any?, result: MethodChannel.Result) {
        result.notImplemented()
    }

    suspend fun reloadServerList(handler: VpnChannelHandler, args: Any?, result: MethodChannel.Result) {
        result.notImplemented()
    }

    suspend fun pingServer(handler: VpnChannelHandler, args: Any?, result: MethodChannel.Result) {
        result.notImplemented()
    }

    suspend fun connectSr(handler: VpnChannelHandler, args: Any?, result: MethodChannel.Result) {
        result.notImplemented()
    }
}
