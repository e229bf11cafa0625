package app.vpn.config

import kotlinx.coroutines.CoroutineScope

internal suspend fun VpnConfigController.ServerListUpdateTask(scope: CoroutineScope, serverList: String): Result<Unit> {
    // Force reset the VPN runtime with the new server list
    return try {
        val runtime = getRuntime()
        runtime.forceReset(serverList)
        Result.success(Unit)
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
