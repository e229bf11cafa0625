package app.vpn2

import app.logging.logDebug
import app.logging.logEvent
import app.logging.logInfo
import app.logging.logWarning
import app.util.maskUsername
import app.vpn2.VpnConnectionController
import vpn.state.ServerInfo
import com.talvirel.unimobile.infrastructure.error.VPNServiceError
import errorcode.VpnErrorCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Returns the handler's latency on success. Handler, credential, timeout and other exception
 * failures all come back as Result.failure.
 */
internal suspend fun VpnConnectionController.sdwanAuthenticate(scope: CoroutineScope, server: ServerInfo, socket: AuthSocket, targetIp: String?): Result<Int?> {
    return try {
        scope.logInfo(
            "Starting SDWAN authentication using shared UDP socket",
            mapOf(
                "server_id" to server.id,
                "socket_local_port" to socket.udpSocket.localPort
            )
        )

        // A missing handler fails before credentials are checked.
        val handler = authSession ?: return Result.failure(
            VPNServiceError.AuthenticationFailed(
                "Protocol handler not initialized",
                VpnErrorCode.INIT, 0
            )
        )

        // Get credentials
        val currentUserName = userName
        val currentPassword = password
        // Blank and null are treated alike: both values must be non-blank.
        val credentials = if (!currentUserName.isNullOrBlank() && !currentPassword.isNullOrBlank()) {
            Pair(currentUserName, currentPassword)
        } else {
            null
        }

        if (credentials == null) {
            return Result.failure(
                VPNServiceError.AuthenticationFailed(
                    "No credentials available. Please login first.",
                    VpnErrorCode.NO_CREDENTIALS, 0
                )
            )
        }

        scope.logDebug(
            "Using credentials for authentication with shared socket",
            mapOf(
                "username" to maskUsername(credentials.first),
                "socket_local_port" to socket.udpSocket.localPort
            )
        )

        val authTimeout = timeoutErrorFactory.timeoutFor("authentication")

        // Calculate MTU
        val routing = settingsRepository.getRoutingConfiguration()
        // There is no server MTU fallback here. Custom values outside 576..9000, or a non-custom
        // mode, give 1400, so a custom 300 yields 1400.
        val mtu: Short = if (routing.mtuMode == "custom") {
            val configMtu = routing.customMtu
            if (configMtu in 576..9000) configMtu.toShort() else 1400
        } else {
            1400
        }

        // Perform authentication with timeout
        val result = withTimeout(authTimeout) {
            handler.authenticate(
                socket,
                credentials.first,
                credentials.second,
                mtu,
                targetIp,
                server
            )
        }

        if (result.success) {
            val sessionId = result.sessionId?.toString()
            scope.logEvent(
                "SDWAN authentication successful using shared socket - session_id=$sessionId" +
                    ", latency=${result.latencyMs}ms, socket_local_port=${socket.udpSocket.localPort}" +
                    ", socket_id=${socket.udpSocket.hashCode()}"
            )
            Result.success(result.latencyMs)
        } else {
            // A code derived from the message is used when the result has none. A code of 2105 is
            // reported as "2105"; any code outside 2100..2199 is reported as the raw message,
            // which may be null.
            val resultVpnErrorCode =
                result.errorCode ?: errorCodeFromMessage(result.message).code

            // Codes in the 2100 range are reported as the error code, otherwise the message is used
            val errorCode = if (resultVpnErrorCode in 2100..2199) resultVpnErrorCode.toString() else result.message

            val error = VPNServiceError.AuthenticationFailed(
                result.message ?: "Authentication failed",
                errorCode,
                isInvalidCredentials(result.message),
                "SDWAN",
                getVpnErrorCode(resultVpnErrorCode)
            )

            // Failed authentications are reported with server context before the failure is
            // returned.
            errorReporter.report(
                error,
                context = mapOf(
                    "server_id" to server.id,
                    "server_address" to server.address,
                    "socket_local_port" to socket.udpSocket.localPort,
                    "target_ip" to (targetIp ?: "unknown")
                )
            )

            Result.failure(error)
        }

    } catch (e: TimeoutCancellationException) {
        scope.logWarning(
            "Authentication timed out - no response from server",
            mapOf(
                "server_id" to server.id,
                "target_ip" to (targetIp ?: "unknown"),
                "socket_local_port" to socket.udpSocket.localPort,
                "timeout_duration" to timeoutErrorFactory.timeoutFor("authentication")
            ),
            null
        )

        // timeSpentMs is null because elapsed time is not tracked on this path.
        val error = timeoutErrorFactory.createTimeoutError(
            timeoutErrorFactory.timeoutFor("authentication"),
            mapOf(
                "server_id" to server.id,
                "target_ip" to (targetIp ?: "unknown"),
                "socket_local_port" to socket.udpSocket.localPort
            ),
            null
        )
        errorReporter.report(error)
        Result.failure(error)

    } catch (e: Exception) {
        // Other exceptions keep only their message and are mapped to VpnErrorCode.DEFAULT.
        val error = VPNServiceError.AuthenticationFailed(
            "Authentication failed: ${e.message}",
            VpnErrorCode.DEFAULT, 0
        )

        errorReporter.report(
            error,
            context = mapOf(
                "exception_type" to e.javaClass.simpleName,
                "server_id" to server.id,
                "socket_local_port" to socket.udpSocket.localPort
            )
        )
        Result.failure(error)
    }
}
