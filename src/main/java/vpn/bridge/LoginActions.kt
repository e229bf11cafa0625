package vpn.bridge

import io.flutter.plugin.common.MethodChannel

/** The bridge's sign-in method. */
object LoginActions {

    suspend fun login(handler: VpnChannelHandler, args: Any?, result: MethodChannel.Result) {
        result.notImplemented()
    }
}
