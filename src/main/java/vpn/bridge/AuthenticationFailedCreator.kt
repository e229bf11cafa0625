/*
 * Handlers for Flutter method-channel calls, each given a VpnChannelHandler that supplies the
 * context, permission checker and routing configuration manager. On every path that returns
 * normally, each handler answers its MethodChannel.Result once, either with a map or string or
 * with an error code. The permission and battery requests start a system screen and answer
 * straight away with the state read before the user decides. The outcome of the screen is
 * delivered later under its own name.
 */
package vpn.bridge

import android.app.Activity
import android.net.VpnService
import android.os.PowerManager
import app.vpn.VpnPermissionResult
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Locale
import y2.LogFileManager

/** The bridge's log, permission, routing and battery-optimization methods. */
object AuthenticationFailedCreator {

    /** Writes every log file into one export ({"format": "json"} or the default "text") and answers its path and content. */
    suspend fun exportLogs(handler: VpnChannelHandler, args: Any?, result: MethodChannel.Result) {
        val manager = LogFileManager.getInstance(handler.context)
        // Called before the directory is listed, so whatever it writes out is included in the
        // listing and the export.
        manager.flushPending()
        // Only applog_*.log files are taken, oldest first by modification time. If listFiles
        // returns null, for example when the directory is missing, the export covers zero files.
        val files = manager.logDirectory.listFiles { f -> f.name.startsWith("applog_") && f.name.endsWith(".log") }
            ?.sortedBy { it.lastModified() }?.toTypedArray() ?: emptyArray()
        // The match ignores case, so "JSON" selects json; a missing key, a non-string value or
        // non-map args all select text.
        val format = if (((args as? Map<*, *>)?.get("format") as? String)?.lowercase(Locale.ROOT) == "json") "json" else "text"
        // The export name is fixed inside the cache directory, so each export overwrites the
        // previous one.
        val out = File(handler.context.cacheDir, "applog_export." + (if (format == "json") "json" else "txt"))
        if (format == "json") manager.exportAsJson(files, out) else manager.exportAsText(files, out)
        // The whole export is read back into memory and sent along with its path and file count.
        result.success(mapOf("path" to out.absolutePath, "format" to format, "files" to files.size, "content" to out.readText()))
    }

    suspend fun getLogDirectory(handler: VpnChannelHandler, result: MethodChannel.Result) {
        result.success(LogFileManager.getInstance(handler.context).logDirectory.absolutePath)
    }

    /** Starts the system consent dialog (request 1001) unless consent is given; the outcome comes as vpn_permission_result. */
    suspend fun requestVpnPermission(handler: VpnChannelHandler, result: MethodChannel.Result) {
        val permission = handler.permissionChecker.checkVpnPermission()
        if (!permission.granted) {
            val activity = handler.context as? Activity
            // VpnService.prepare returns null when no consent dialog is needed. Here a null
            // intent, or the lack of an activity, ends the call with an error.
            val intent = activity?.let { VpnService.prepare(it) }
            if (activity == null || intent == null) {
                result.error("PERMISSION_REQUEST_FAILED", "No activity to ask for VPN consent", null)
                return
            }
            activity.startActivityForResult(intent, 1001)
        }
        // The map shows the permission as it was checked before the dialog, so right after
        // starting the dialog "granted" is still false.
        result.success(toMap(permission))
    }

    suspend fun checkVpnPermission(handler: VpnChannelHandler, result: MethodChannel.Result) {
        result.success(toMap(handler.permissionChecker.checkVpnPermission()))
    }

    suspend fun setRoutingSettings(handler: VpnChannelHandler, args: Any?, result: MethodChannel.Result) {
        val settings = args as? Map<*, *>
        if (settings == null) {
            result.error("INVALID_ARGUMENTS", "Routing settings must be a map", null)
            return
        }
        // The map's keys are cast to String without being checked.
        @Suppress("UNCHECKED_CAST")
        result.success(handler.routingConfigurationManager.updateFromSettings(settings as Map<String, Any?>))
    }

    suspend fun getRoutingSettings(handler: VpnChannelHandler, result: MethodChannel.Result) {
        result.success(handler.routingConfigurationManager.toSettingsMap())
    }

    /** Asks for the exemption (request 1002) unless it is given; the outcome comes as battery_optimization_result. */
    suspend fun requestBatteryOptimization(handler: VpnChannelHandler, result: MethodChannel.Result) {
        val activity = handler.context as? Activity
        if (activity == null) {
            result.error("PERMISSION_REQUEST_FAILED", "No activity to ask for the battery optimization exemption", null)
            return
        }
        // The state is read before the request, so the answer shows whether the exemption already
        // existed.
        val ignored = isIgnoring(handler)
        if (!ignored) handler.permissionChecker.requestBatteryOptimizationExemption(activity)
        result.success(batteryMap(ignored))
    }

    suspend fun checkBatteryOptimization(handler: VpnChannelHandler, result: MethodChannel.Result) {
        result.success(batteryMap(isIgnoring(handler)))
    }

    private fun isIgnoring(handler: VpnChannelHandler): Boolean {
        val checker = handler.permissionChecker
        // The lazily created service is cast to PowerManager and asked about this checker's
        // package name.
        return (checker.powerManagerLazy.value as PowerManager).isIgnoringBatteryOptimizations(checker.packageName)
    }

    /**
     * For example, ignored true gives {"ignored": true, "status": "ignored"} and false gives
     * status "optimized".
     */
    private fun batteryMap(ignored: Boolean) = mapOf("ignored" to ignored, "status" to if (ignored) "ignored" else "optimized")

    /**
     * The status enum name is lowercased with Locale.ROOT so the string does not change with the
     * device language.
     */
    private fun toMap(permission: VpnPermissionResult) = mapOf(
        "granted" to permission.granted,
        "status" to permission.status.name.lowercase(Locale.ROOT),
        "message" to permission.userMessage,
        "error" to permission.error,
    )
}
