package vpn.bridge

import io.flutter.plugin.common.MethodChannel
import logging.logInfo

/** The bridge's sign-in method. */
object LoginActions {

    /**
     * Keeps the user name and password ({"username": ..., "password": ...}) on the connection
     * controller, where the SD-WAN sign-in reads them; a missing or blank one is refused.
     */
    suspend fun login(handler: VpnChannelHandler, args: Any?, result: MethodChannel.Result) {
        val credentials = args as? Map<*, *>
        val userName = credentials?.get("username") as? String
        val password = credentials?.get("password") as? String
        if (userName.isNullOrBlank() || password.isNullOrBlank()) {
            result.error("INVALID_ARGUMENTS", "Username and password are required", null)
            return
        }
        val controller = handler.controllerLazy.value
        controller.userName = userName
        controller.password = password
        handler.logInfo("Credentials stored for SDWAN authentication")
        result.success(true)
    }
}
