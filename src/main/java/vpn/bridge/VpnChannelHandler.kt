/*
 * Bridges a Flutter app to the native VPN layer through one method channel and one event channel.
 * setupChannels must run first: it registers a handler that runs each call to completion with
 * runBlocking and routes it by method name to helper objects, which get this handler as context
 * and reply through the passed result. The event channel's listen and cancel callbacks attach and
 * detach the Flutter sink on the controller's state event sender, and eventSink holds the current
 * sink between them. mapError turns a throwable's message into an error code and message pair.
 */
package vpn.bridge

import android.content.Context
import app.routing.RoutingConfigStore
import app.vpn.VpnPermissionChecker
import app.vpn2.VpnConnectionController
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import logging.logDebug
import logging.logInfo
import logging.logWarning
import logging.logWarningGlobal
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import service.VpnServiceInterface

/**
 * Implements StreamHandler so the event channel calls onListen and onCancel on this instance;
 * KoinComponent is what lets the fields below use inject.
 */
class VpnChannelHandler(
    val vpnServiceInterface: VpnServiceInterface,
    val context: Context,
    val routingConfigurationManager: RoutingConfigStore
) : EventChannel.StreamHandler, KoinComponent {
    /**
     * Null until setupChannels succeeds, as is eventChannel below.
     */
    @JvmField var methodChannel: MethodChannel? = null
    @JvmField var eventChannel: EventChannel? = null
    /**
     * Set by onListen and cleared by onCancel; null while no Flutter listener is attached.
     */
    @JvmField var eventSink: EventChannel.EventSink? = null
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others in this scope.
     */
    @JvmField val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    
    val permissionChecker: VpnPermissionChecker by inject()
    /**
     * Kept as a Lazy, so the controller is only resolved from Koin on first access through the
     * delegate below.
     */
    @JvmField val controllerLazy: Lazy<VpnConnectionController> = inject()
    private val controller by controllerLazy
    
    /**
     * Unknown method names get notImplemented, and "getInterface" and "getInterfaceInfo" share one
     * handler. Any Exception a helper throws while this call is running is logged and reported as
     * METHOD_CALL_FAILED with the exception message.
     */
    private suspend fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                // Core VPN operations
                "initializeBackend" -> ServerUnavailableCreator.initializeBackend(this, result)
                "connect" -> ServerUnavailableCreator.connect(this, call.arguments, result)
                "disconnect" -> ServerUnavailableCreator.disconnect(this, result)
                "getInterface", "getInterfaceInfo" -> ServerUnavailableCreator.getInterfaceInfo(this, result)
                "getStatus" -> ServerUnavailableCreator.getStatus(this, result)
                
                // SR/Keepalive management
                "getServers" -> ServerListActions.getServers(this, result)
                "getSRGroups" -> ServerListActions.getSrGroups(this, result)
                "pingServers" -> ServerListActions.pingServers(this, result)
                "setServerProviderUrl" -> ServerListActions.setServerProviderUrl(this, call.arguments, result)
                "reloadKeepalive" -> ServerListActions.reloadKeepalive(this, call.arguments, result)
                "clearKeepalive" -> ServerListActions.clearKeepalive(this, call.arguments, result)
                "reloadIpFilter" -> ServerListActions.reloadIpFilter(this, call.arguments, result)
                "reloadDomainFilter" -> ServerListActions.reloadDomainFilter(this, call.arguments, result)
                "reloadServerList" -> ServerListActions.reloadServerList(this, call.arguments, result)
                "pingServer" -> ServerListActions.pingServer(this, call.arguments, result)
                "connectSR" -> ServerListActions.connectSr(this, call.arguments, result)
                
                // Diagnostics/Logging
                "health" -> ServerUnavailableCreator.health(this, result)
                "exportLogs" -> AuthenticationFailedCreator.exportLogs(this, call.arguments, result)
                "getLogDirectory" -> AuthenticationFailedCreator.getLogDirectory(this, result)
                
                // Android-specific VPN permissions
                "requestVPNPermission" -> AuthenticationFailedCreator.requestVpnPermission(this, result)
                "checkVPNPermission" -> AuthenticationFailedCreator.checkVpnPermission(this, result)
                
                // Routing management
                "setRoutingSettings" -> AuthenticationFailedCreator.setRoutingSettings(this, call.arguments, result)
                "getRoutingSettings" -> AuthenticationFailedCreator.getRoutingSettings(this, result)
                
                // Android-specific battery optimization
                "requestBatteryOptimization" -> AuthenticationFailedCreator.requestBatteryOptimization(this, result)
                "checkBatteryOptimization" -> AuthenticationFailedCreator.checkBatteryOptimization(this, result)
                
                // Authentication
                "login" -> LoginActions.login(this, call.arguments, result)

                "forceResetConnectionState" -> ServerUnavailableCreator.forceResetConnectionState(this, call.arguments, result)
                
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            logWarningGlobal("Method call failed", mapOf("method" to call.method), e)
            result.error("METHOD_CALL_FAILED", "Failed to handle method call: ${e.message}", null)
        }
    }
    /**
     * Branches are tested in order and the first match wins. The substring tests are
     * case-sensitive, so "Timeout" does not match "timeout". A null error becomes "Unknown error"
     * and falls through to "Server list fetch failed: Unknown error".
     */
    fun mapError(error: Throwable?): Pair<String, String> {
        val msg = error?.message ?: "Unknown error"
        return when {
            msg.contains("404") || msg.contains("Not Found") -> 
                "SERVER_LIST_NOT_FOUND" to "Unable to retrieve server list (please check client domain)"
            // Reports 408 even when the match came from "timeout" alone.
            msg.contains("408") || msg.contains("timeout") -> 
                "HTTP_ERROR" to "Server returned status code 408"
            msg.contains("500") || msg.contains("502") || msg.contains("503") -> {
                // This branch requires one of those codes in the message, so find always matches.
                // It returns the first three-digit run, so "HTTP 503 Service Unavailable" yields
                // 503.
                val code = """(\d{3})""".toRegex().find(msg)?.value ?: "unknown"
                "HTTP_ERROR" to "Server returned status code $code"
            }
            // A message such as "404 JSON" never reaches this branch, because the 404 test runs
            // first.
            msg.contains("parse") || msg.contains("JSON") || msg.contains("format") -> 
                "INVALID_ARGUMENTS" to "Invalid server list format: $msg"
            msg.contains("network") || msg.contains("connection") || msg.contains("unreachable") -> 
                "HTTP_ERROR" to "Network error during server list fetch: $msg"
            else -> "HTTP_ERROR" to "Server list fetch failed: $msg"
        }
    }
    /**
     * Failures are logged and not rethrown, so the channel fields may be left partly set. Calling
     * this again replaces both channels.
     */
    fun setupChannels(messenger: BinaryMessenger) {
        try {
            methodChannel = MethodChannel(messenger, "mobile_client/methods")
            eventChannel = EventChannel(messenger, "mobile_client/events")
            methodChannel?.setMethodCallHandler { call, result ->
                kotlinx.coroutines.runBlocking {
                    handleMethodCall(call, result)
                }
            }
            eventChannel?.setStreamHandler(this)
            logInfo("Platform Channel handlers configured")
            logDebug("Flutter channels configured at runtime")
        } catch (e: Exception) {
            logWarning("Failed to configure Flutter channels", e)
        }
    }
    
    /**
     * Returns true when the service is already initialized or initialize succeeds. It returns
     * false on a failed Result or a thrown Exception. initialize is skipped once isInitialized
     * reports true.
     */
    suspend fun initializeBackend(): Boolean {
        return try {
            // Initialize VPN service with proper error handling
            if (!vpnServiceInterface.isInitialized()) {
                val initResult = vpnServiceInterface.initialize()
                if (initResult.isFailure) {
                     logWarning("VPN service initialization failed", initResult.exceptionOrNull())
                     return false
                }
            }
            logDebug("Backend initialization completed successfully")
            true
        } catch (e: Exception) {
            logWarning("Backend initialization failed", e)
            false
        }
    }
    /**
     * Copies the sink to a local variable and nulls the field before detaching, so eventSink is
     * null even if detach throws. Without a current sink, nothing is detached.
     */
    override fun onCancel(arguments: Any?) {
        val sink = eventSink
        eventSink = null
        if (sink != null) {
            try {
                // May be the first access to controller, which resolves it from Koin here.
                controller.getStateEventSender().detach(sink)
                logDebug("VPNStateEventSender event sink cleared")
            } catch (e: Exception) {
                logWarning("Failed to clear VPNStateEventSender event sink", e)
            }
        }
        logDebug("Flutter event stream disconnected")
    }
    /**
     * The sink is stored before attaching, so eventSink stays set even if attach fails and only
     * the warning records it.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        eventSink = events
        logDebug("Flutter event stream connected")
        try {
            controller.getStateEventSender().attach(events)
            logDebug("VPNStateEventSender event sink configured")
        } catch (e: Exception) {
            logWarning("Failed to configure VPNStateEventSender event sink", e)
        }
    }
}
