/*
 * Routes Flutter method calls by the opcode given at construction. Opcode 0 answers initialize by
 * wiring the VPN channel handler to the engine's messenger. Every other opcode forwards log calls
 * to LoggingModule. Unknown method names get notImplemented.
 */
package handlers

import app.di.LoggingModule
import com.talvirel.unimobile.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import logging.logInfo
import vpn.bridge.VpnChannelHandler

/**
 * Handler of MainActivity's mobile_client/init (opcode 0) and mobile_client/system (opcode 1) channels.
 */
class MethodCallDispatcher(private val activity: MainActivity, private val opcode: Int) : MethodChannel.MethodCallHandler {

    /**
     * Any opcode other than 0 falls through to the log branch.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (opcode) {
            0 -> when (call.method) {
                // Creates the VPN channel handler once and opens mobile_client/methods and mobile_client/events.
                "initialize" -> {
                    val engine = activity.flutterEngine
                    // Without an engine there is no messenger to attach channels to, so the call
                    // fails before the handler is touched.
                    if (engine == null) {
                        result.error("NO_ENGINE", "FlutterEngine is not available", null)
                        return
                    }
                    // Reading the lazy's value creates the handler on the first call and returns
                    // the same instance afterwards.
                    val handler = (activity.platformHandlerLazy as Lazy<*>).value as VpnChannelHandler
                    // The identity check makes repeated initialize calls idempotent: setupChannels
                    // runs only while activity.platformHandler is not yet this instance.
                    if (activity.platformHandler !== handler) {
                        activity.platformHandler = handler
                        handler.setupChannels(engine.dartExecutor.binaryMessenger)
                    }
                    logInfo("VPN platform channels ready")
                    // Replies true on the first call and on every later one alike.
                    result.success(true)
                }
                else -> result.notImplemented()
            }
            else -> when (call.method) {
                // The Dart side's log lines: {level, event, extra}.
                "log" -> {
                    // call.argument returns null for a missing key. Here that becomes level
                    // "info", an empty event and an empty extra map.
                    LoggingModule.log(
                        call.argument<String>("level") ?: "info",
                        call.argument<String>("event") ?: "",
                        call.argument<Map<String, Any?>>("extra") ?: emptyMap(),
                    )
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }
}
