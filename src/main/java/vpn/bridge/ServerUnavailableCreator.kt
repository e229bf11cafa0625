package vpn.bridge

import io.flutter.plugin.common.MethodChannel
import logging.logInfo
import vpn.state.Disconnected
import y2.LogFileManager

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
        result.success(handler.senderLazy.value.stateFlow.value.toMap())
    }

    /** The bridge's own view: backend ready, connection status, event stream listened to, file logging on. */
    suspend fun health(handler: VpnChannelHandler, result: MethodChannel.Result) {
        result.success(mapOf(
            "status" to "ok",
            "backend_initialized" to handler.vpnServiceInterface.isInitialized(),
            "connection" to handler.senderLazy.value.stateFlow.value.status,
            "event_stream" to (handler.eventSink != null),
            "file_logging" to LogFileManager.getInstance(handler.context).enabled,
            "timestamp" to System.currentTimeMillis(),
        ))
    }

    /** Puts the connection state back to Disconnected ({"reason": ...} is logged); the change goes out as an event. */
    suspend fun forceResetConnectionState(handler: VpnChannelHandler, args: Any?, result: MethodChannel.Result) {
        handler.logInfo("Connection state reset to disconnected: ${(args as? Map<*, *>)?.get("reason") ?: "flutter"}")
        handler.senderLazy.value.transitionState(Disconnected.INSTANCE)
        result.success(true)
    }
}
