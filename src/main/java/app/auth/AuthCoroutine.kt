package app.auth

import java.net.DatagramSocket
import java.security.SecureRandom
import kotlin.coroutines.Continuation
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import logging.logDebugWithMetadata
import logging.logWarningWithMetadata
import protocol.AuthMethod

/**
 * The login loop of [AuthSession.authenticate]: sends the OPEN, waits for the answer and hands it
 * to [AuthSession.handleAuthResponse]. Without an answer within a second the OPEN is sent again,
 * up to [ATTEMPTS] times; cancellation (the caller's time-out) is checked between waits. On success
 * the session enters DATA with the ids the gateway gave, and its cipher follows the agreed method.
 * The AUTH_VERIFY nonce is sent when asked for or when the caller left it to its default; a resend
 * starts the count of attempts past the first; [completion] is not used and is always null
 * (withContext gives the continuation).
 */
class AuthCoroutine(
    private val session: AuthSession,
    private val username: String,
    private val password: String,
    private val method: AuthMethod,
    private val socket: DatagramSocket,
    private val useAuthVerify: Boolean,
    private val mtu: Short,
    private val link: Int?,
    private val keyContext: String?,
    private val resend: Boolean,
    private val targetIp: String?,
    private val authVerifyByDefault: Boolean,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?
) : suspend (CoroutineScope) -> AuthResult {

    override suspend fun invoke(scope: CoroutineScope): AuthResult {
        val authVerify = if (useAuthVerify || authVerifyByDefault) SecureRandom().nextInt() else null
        val request = AuthSession.buildAuthRequest(session, username, password, mtu, method, link, authVerify, keyContext ?: "") as ByteArray
        val previousTimeout = socket.soTimeout
        socket.soTimeout = RECEIVE_TIMEOUT_MS
        try {
            for (attempt in (if (resend) 2 else 1)..ATTEMPTS) {
                coroutineContext.ensureActive()
                val sentAt = System.currentTimeMillis()
                session.sendPacket(socket, request, targetIp)
                val packet = AuthSession.receivePacket(session, socket)
                coroutineContext.ensureActive()
                if (packet == null) {
                    logDebugWithMetadata("No answer to OPEN, sending again", mapOf("attempt" to attempt))
                    continue
                }
                val latencyMs = (System.currentTimeMillis() - sentAt).toInt()
                val result = AuthSession.handleAuthResponse(session, packet, latencyMs, authVerify)
                if (result.success) {
                    session.socket = socket
                    session.state.open(packet.header.sessionId, packet.header.token)
                    session.cipher = client.MonitoringClient(16, session.encryption, packet.header.token)
                }
                return result
            }
        } finally {
            socket.soTimeout = previousTimeout
        }
        logWarningWithMetadata("Authentication timed out - no response from server", mapOf("attempts" to ATTEMPTS))
        return AuthResult(false, message = "Authentication timed out - no response from server")
    }

    private companion object {
        const val ATTEMPTS = 15
        const val RECEIVE_TIMEOUT_MS = 1000
    }
}
