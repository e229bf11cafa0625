/*
 * Authenticates to an SDWAN server over the given shared UDP socket and returns the handler's
 * latency on success. It needs an initialized authSession and a non-blank username and password.
 * It then picks an MTU and awaits AuthSession.authenticate under the "authentication" timeout
 * supplied by timeoutErrorFactory. Handler failures, timeouts and other exceptions are passed to
 * errorReporter before being returned as failures. A missing session or missing credentials
 * returns a failure without any report.
 */
package app.vpn2

import logging.logDebugWithMetadata
import logging.logEvent
import logging.logInfoWithMetadata
import logging.logWarningWithMetadata
import app.util.maskUsername
import app.vpn2.VpnConnectionController
import app.auth.AuthResult
import app.auth.AuthSession
import app.net.AddressProvider
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import vpn.state.ServerInfo
import com.talvirel.unimobile.infrastructure.error.VPNServiceError
import errorcode.VpnErrorCode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Returns the handler's latency on success. Handler, credential, timeout and other exception
 * failures all come back as Result.failure; a cancellation of the caller is rethrown.
 */
internal suspend fun VpnConnectionController.sdwanAuthenticate(scope: CoroutineScope, server: ServerInfo, socket: AddressProvider, targetIp: String?): Result<Int?> {
    return try {
        scope.logInfoWithMetadata(
            "Starting SDWAN authentication using shared UDP socket",
            mapOf(
                "server_id" to server.id,
                "socket_local_port" to socket.udpSocket.localPort
            )
        )

        // A null authSession ends the call with an INIT failure before any credential check.
        val handler = authSession ?: return Result.failure(
            VPNServiceError.AuthenticationFailed(
                "Protocol handler not initialized",
                VpnErrorCode.INIT, 0
            )
        )

        // Get credentials
        val currentUserName = userName
        val currentPassword = password
        // Both values must be non-blank. A set username with a blank password counts as having no
        // credentials.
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

        scope.logDebugWithMetadata(
            "Using credentials for authentication with shared socket",
            mapOf(
                "username" to maskUsername(credentials.first),
                "socket_local_port" to socket.udpSocket.localPort
            )
        )

        // The timeout is read once here for the call. The timeout catch asks the factory again for
        // the value it logs and reports.
        val authTimeout = timeoutErrorFactory.timeoutFor("authentication")

        // Calculate MTU
        val routing = settings.configuration
        // Unlike the SR path, the server's MTU is never consulted. A custom 9000 gives 9000, while
        // a custom 500 or any other mode gives 1400. The range check keeps the value small enough
        // to fit in a Short.
        val mtu: Short = if (routing.mtuMode == "custom") {
            val configMtu = routing.customMtu
            if (configMtu in 576..9000) configMtu.toShort() else 1400
        } else {
            1400
        }

        // Perform authentication with timeout
        val result = withTimeout(authTimeout) {
            // suspendCoroutineUninterceptedOrReturn passes this coroutine's continuation as `it`.
            // The call either returns the AuthResult directly or returns COROUTINE_SUSPENDED and
            // resumes the continuation later.
            suspendCoroutineUninterceptedOrReturn<AuthResult> { AuthSession.authenticate(handler,
                socket.udpSocket,
                credentials.first,
                credentials.second,
                mtu,
                targetIp,
                true, server.hostname, it, 0) }
        }

        if (result.success) {
            // A missing session id is logged as the text "null".
            val sessionId = result.sessionId?.toString()
            scope.logEvent(
                "SDWAN authentication successful using shared socket - session_id=$sessionId" +
                    ", latency=${result.latencyMs}ms, socket_local_port=${socket.udpSocket.localPort}" +
                    ", socket_id=${socket.udpSocket.hashCode()}"
            )
            Result.success(result.latencyMs)
        } else {
            // When the handler supplies no code, one is parsed from the message, or from empty
            // text if there is no message.
            val resultVpnErrorCode =
                result.errorCode ?: AuthSession.parseErrorCode(result.message ?: "")

            // Codes in the 2100 range are reported as the error code, otherwise the message is used
            val errorCode = if (resultVpnErrorCode in 2100..2199) resultVpnErrorCode.toString() else result.message

            // Example: code 2150 puts "2150" in the error. Code 1001 puts the message there
            // instead, which may be null, while getVpnErrorCode still receives 1001.
            val error = VPNServiceError.AuthenticationFailed(
                result.message ?: "Authentication failed",
                errorCode,
                isInvalidCredentials(result.message),
                "SDWAN",
                getVpnErrorCode(resultVpnErrorCode)
            )

            // An unknown targetIp is recorded as "unknown" in the report context.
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
        scope.logWarningWithMetadata(
            "Authentication timed out - no response from server",
            mapOf(
                "server_id" to server.id,
                "target_ip" to (targetIp ?: "unknown"),
                "socket_local_port" to socket.udpSocket.localPort,
                "timeout_duration" to timeoutErrorFactory.timeoutFor("authentication")
            ),
            null
        )

        // Unlike the SR path, the third argument is null here rather than the duration.
        val error = timeoutErrorFactory.createTimeoutError(
            timeoutErrorFactory.timeoutFor("authentication"),
            mapOf(
                "server_id" to server.id,
                "target_ip" to (targetIp ?: "unknown"),
                "socket_local_port" to socket.udpSocket.localPort
            ),
            null
        )
        // This report carries no extra context map; the server details are already inside the
        // error.
        errorReporter.report(error)
        Result.failure(error)

    } catch (e: CancellationException) {
        // The caller's cancellation (a disconnect, the service going away) is no failed sign-in.
        throw e
    } catch (e: Exception) {
        // The exception's message is embedded in the error text, always with VpnErrorCode.DEFAULT.
        val error = VPNServiceError.AuthenticationFailed(
            "Authentication failed: ${e.message}",
            VpnErrorCode.DEFAULT, 0
        )

        // The exception's simple class name is recorded in the context so the failure type stays
        // visible after wrapping.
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
