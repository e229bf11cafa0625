/*
 * Brings the VPN to the Disconnected state and reports whether it got there within 5000 ms. It
 * reads the runtime's current state once. If that state is Disconnected, it returns at once; if it
 * is Disconnecting, it only waits; any other state sends a disconnect intent to MobileVpnService
 * and then waits. Each stage is timed with System.currentTimeMillis and logged, and every outcome,
 * thrown exceptions included, comes back as a Result.
 */
package app.vpn.config

import com.talvirel.unimobile.vpn.MobileVpnService
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import app.typeface.TypefaceUtils
import vpn.state.Disconnected
import vpn.state.Disconnecting

internal suspend fun VpnConfigController.DisconnectTask(scope: CoroutineScope): Result<Unit> {
    return try {
        // Start of the whole operation; every total_duration_ms below is measured from this value.
        val disconnectStartTime = System.currentTimeMillis()
        TypefaceUtils.logDebugWithMetadata(
            scope, "Starting disconnect operation", mapOf(
                "start_time" to disconnectStartTime
            )
        )

        val stateCheckStart = System.currentTimeMillis()
        val runtime = getRuntime()
        // A single snapshot of the state flow; the state may change after this read, but the
        // branches below act only on this value.
        val currentState = runtime.stateFlow.value
        val stateCheckDuration = System.currentTimeMillis() - stateCheckStart

        TypefaceUtils.logDebugWithMetadata(
            scope, "State check completed", mapOf(
                "current_state" to currentState.status,
                "duration_ms" to stateCheckDuration
            )
        )

        if (currentState is Disconnected) {
            val totalDuration = System.currentTimeMillis() - disconnectStartTime
            TypefaceUtils.logDebugWithMetadata(
                scope, "Already disconnected, no action needed", mapOf(
                    "total_duration_ms" to totalDuration
                )
            )
            return Result.success(Unit)
        }

        // No intent is sent on this path: a disconnect is already under way, so the task only
        // waits for it, with the same 5000 ms limit as the main path.
        if (currentState is Disconnecting) {
            val waitStartTime = System.currentTimeMillis()
            TypefaceUtils.logDebugWithMetadata(
                scope, "Disconnection already in progress, waiting for completion", mapOf(
                    "wait_start_time" to waitStartTime
                )
            )
            // The boolean is read as "reached Disconnected in time"; false becomes a timeout
            // failure, not a second disconnect attempt.
            val waitResult = waitForState(Disconnected.INSTANCE, 5000L)
            val waitDuration = System.currentTimeMillis() - waitStartTime
            val totalDuration = System.currentTimeMillis() - disconnectStartTime

            TypefaceUtils.logDebugWithMetadata(
                scope, "Wait for existing disconnection completed", mapOf(
                    "completed" to waitResult, "wait_duration_ms" to waitDuration, "total_duration_ms" to totalDuration
                )
            )

            if (waitResult) {
                return Result.success(Unit)
            }
            return Result.failure(Exception("Timeout waiting for existing disconnection to complete"))
        }

        var intentSendStart = System.currentTimeMillis()
        val intent = Intent(context, MobileVpnService::class.java).apply {
            action = "com.talvirel.unimobile.DISCONNECT"
        }
        // Success does not rest on this call, which only hands the intent over, so the wait below
        // decides the result; intent_duration_ms covers just this call.
        context.startService(intent)
        val intentSendDuration = System.currentTimeMillis() - intentSendStart

        TypefaceUtils.logDebugWithMetadata(
            scope, "Disconnect intent sent to VPN service", mapOf(
                "intent_duration_ms" to intentSendDuration
            )
        )

        val waitStartTime = System.currentTimeMillis()
        TypefaceUtils.logDebugWithMetadata(
            scope, "Starting wait for disconnection completion", mapOf(
                "wait_start_time" to waitStartTime
            )
        )

        // In the worst case the task takes about 5000 ms plus the send time. For example, a
        // service that never reaches Disconnected yields a failure after roughly five seconds.
        val waitResult = waitForState(Disconnected.INSTANCE, 5000L)
        val waitDuration = System.currentTimeMillis() - waitStartTime
        val totalDuration = System.currentTimeMillis() - disconnectStartTime

        if (waitResult) {
            TypefaceUtils.logDebugWithMetadata(
                scope, "Disconnect operation completed successfully", mapOf(
                    "wait_duration_ms" to waitDuration, "total_duration_ms" to totalDuration
                )
            )
            Result.success(Unit)
        } else {
            TypefaceUtils.logWarningWithMetadata(
                scope, "Disconnect operation timed out", mapOf(
                    "wait_duration_ms" to waitDuration, "total_duration_ms" to totalDuration
                ), null
            )
            Result.failure(Exception("Disconnect operation timed out"))
        }
    } catch (e: Exception) {
        // Exceptions from getRuntime, startService or waitForState end here and are logged with an
        // empty metadata map.
        TypefaceUtils.logWarningWithMetadata(
            scope, "Disconnect operation failed", emptyMap(), e
        )
        Result.failure(e)
    }
}
