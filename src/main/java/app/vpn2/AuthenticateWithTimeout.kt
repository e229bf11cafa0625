/*
 * Authenticates against an SR ingress under a fixed 3000 ms limit and wraps every outcome in a
 * Result. Before the call it picks an MTU: a configured custom value within 576..9000 wins, then
 * the server's value within 576..1500, and otherwise 1392.
 */
package app.vpn2

import app.auth.AuthResult
import app.net.AddressProvider
import app.vpn2.VpnConnectionController
import com.talvirel.unimobile.infrastructure.error.VPNServiceError
import errorcode.VpnErrorCode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Exceptions inside the try become Result.failure. A timeout becomes the factory's timeout error; a
 * cancellation of the caller is rethrown.
 */
internal suspend fun VpnConnectionController.authenticateWithTimeout(entry: ProtocolInput, socket: AddressProvider, handler: AuthHandler, interfaceName: String?): Result<AuthResult> =
    try {
        // Calculate MTU from configuration
        val mtu = run {
            val routing = settings.configuration
            val configMtu = routing.customMtu
            val serverMtu = entry.ingress.mtu
            // Example: with mtuMode "custom" and customMtu 9500, the custom value is out of range,
            // so a server MTU of 1400 is used. If the server MTU were 1600, the result would fall
            // through to 1392.
            if (routing.mtuMode == "custom" && configMtu in 576..9000) configMtu
            else if (serverMtu in 576..1500) serverMtu
            else 1392
        }

        // Authenticate with timeout
        val result = withTimeout(3000L) {
            handler.authenticate(socket, entry, mtu, interfaceName)
        }

        if (result.success) {
            Result.success(result)
        } else {
            val errorMessage = result.message ?: "SR ingress authentication failed"
            // When the handler gives no code, the error code text is null, but getVpnErrorCode
            // still receives VpnErrorCode.DEFAULT.code.
            val errorCode = result.errorCode?.toString()
            val isInvalidCreds = isInvalidCredentials(result.message)
            Result.failure(
                VPNServiceError.AuthenticationFailed(
                    errorMessage,
                    errorCode,
                    isInvalidCreds,
                    "SR",
                    getVpnErrorCode(result.errorCode ?: VpnErrorCode.DEFAULT.code)
                )
            )
        }
    } catch (e: TimeoutCancellationException) {
        // The 3000 passed here matches the withTimeout limit. The context records the entry id and
        // the ingress as host:port.
        Result.failure(
            timeoutErrorFactory.createTimeoutError(
                3000L,
                mapOf(
                    "sr_entry_id" to entry.id,
                    "ingress" to "${entry.ingress.host}:${entry.ingress.port}"
                ),
                3000L
            )
        )
    } catch (e: CancellationException) {
        // TimeoutCancellationException is a subclass of CancellationException, so its catch must
        // come first; otherwise the timeout would be rethrown instead of being turned into a
        // failure.
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
