package vpn.bridge

import io.flutter.plugin.common.MethodChannel

/** The bridge's connection methods: backend start, connect and disconnect, status and health. */
object ServerUnavailableCreator {

    suspend fun initializeBackend(handler: VpnChannelHandler, result: MethodChannel.Result) {
        result.success(handler.initializeBackend())
    }

    suspend fun connect(handler: VpnChannelHandler, args: Any?, result: MethodChannel.Result) {
        result.notImplemented()
    }

    suspend fun disconnect(handler: VpnChannelHandler, result: MethodChannel.Result) {
        result.notImplemented()
    }

    suspend fun getInterfaceInfo(handler: VpnChannelHandler, result: MethodChannel.Result) {
        result.notImplemented()
    }

    suspend fun getStatus(handler: VpnChannelHandler, result: MethodChannel.Result) {
        result.notImplemented()
    }

    suspend fun health(handler: VpnChannelHandler, result: MethodChannel.Result) {
        result.notImplemented()
    }

    suspend fun forceResetConnectionState(handler: VpnChannelHandler, args: Any?, result: MethodChannel.Result) {
        result.notImplemented()
    }
}
