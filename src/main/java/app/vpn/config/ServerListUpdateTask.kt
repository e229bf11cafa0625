package app.vpn.config

import kotlinx.coroutines.CoroutineScope

internal suspend fun VpnConfigController.ServerListUpdateTask(scope: CoroutineScope, reason: String): Result<Unit> {
    // Force the VPN runtime's connection state back to Disconnected
    return try {
        val runtime = getRuntime()
        runtime.forceReset(reason)
        Result.success(Unit)
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
