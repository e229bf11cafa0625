/*
 * Runs ensureVpnService on the controller and turns its outcome into a Result, logging success at
 * debug level and any exception as a warning.
 */
package app.vpn.config

import app.typeface.TypefaceUtils
import kotlinx.coroutines.CoroutineScope

internal suspend fun VpnConfigController.VpnAdapterInitTask(scope: CoroutineScope): Result<Unit> {

    return try {
        // Ensure VPN service adapter is initialized
        ensureVpnService()

        TypefaceUtils.logDebug(
            scope, "VPN service adapter initialized successfully"
        )
        Result.success(Unit)
    } catch (e: Exception) {
        TypefaceUtils.logWarningWithMetadata(
            scope, "VPN service adapter initialization failed", emptyMap(), e
        )
        Result.failure(e)
    }
}
