/*
 * Passes a new server list URL to the controller's server list manager, logging before and after
 * and returning the outcome as a Result.
 */
package app.vpn.config

import app.vpn2.ServerListManagerImpl
import app.typeface.TypefaceUtils
import kotlinx.coroutines.CoroutineScope

internal suspend fun VpnConfigController.ServerListUrlSetter(scope: CoroutineScope, url: String): Result<Unit> {
    return try {
        TypefaceUtils.logDebugWithMetadata(
            scope, "Setting server list URL", mapOf(
                "url" to url
            )
        )
        (getManager() as ServerListManagerImpl).setServerListUrl(url)
        TypefaceUtils.logDebugWithMetadata(
            scope, "Server list URL set successfully", mapOf(
                "url" to url
            )
        )
        Result.success(Unit)
    } catch (e: Exception) {
        // getManager() is cast to ServerListManagerImpl, so a manager of any other type throws
        // ClassCastException, which lands here like any error from setServerListUrl.
        TypefaceUtils.logWarningWithMetadata(
            scope, "Failed to set server list URL", mapOf(
                "url" to url
            ), e
        )
        Result.failure(e)
    }
}
