/*
 * A loop in the controller's scope sends the session's KEEPALIVE, waits one interval, then checks
 * how long it has been since onPacket last stamped a reply. Once that gap exceeds intervalMs times
 * maxMissed, the controller gets a heartbeat timeout and the loop ends. stop ends the loop and
 * cancels its job.
 */
package app.vpn2

import app.net.AddressProvider
import auth.support.AuthUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import logging.logWarningWithMetadata
import protocol.DecodedPacket
import protocol.PacketHeader
import protocol.PacketType
import vpn.state.ServerInfo

/**
 * Sends the session's KEEPALIVE to the gateway every interval and takes its replies; after the
 * given number of intervals without a reply the tunnel counts as lost.
 */
class HeartbeatManager(
    private val service: VpnConnectionController,
    private val provider: AddressProvider,
    private val server: ServerInfo,
    private val intervalMs: Long = 10_000,
    private val maxMissed: Int = 3,
) {
    @Volatile var isRunning = false
        private set
    /**
     * start resets this value, so the silence is measured from start and not from construction.
     */
    @Volatile private var lastReply = System.currentTimeMillis()
    private var job: Job? = null

    fun start() {
        isRunning = true
        lastReply = System.currentTimeMillis()
        job = service.scope.launch {
            while (isActive && isRunning) {
                send()
                delay(intervalMs)
                // With the defaults, the silence must exceed 10 000 × 3 = 30 000 ms, and a reply
                // at any point in that window restarts the count.
                if (System.currentTimeMillis() - lastReply > intervalMs * maxMissed) {
                    logWarningWithMetadata("Heartbeat replies stopped", mapOf("server_id" to server.id))
                    service.handleTunNetworkError("Heartbeat timeout")
                    // Clearing the flag ends the loop after one report, so the error is not raised
                    // again on every interval.
                    isRunning = false
                }
            }
        }
    }

    private fun send() {
        // With no session, nothing is sent, but the loop still waits and checks the timeout.
        val session = service.authSession ?: return
        val (sessionId, token) = session.state.sessionInfo()
        val header = PacketHeader(PacketType.KEEPALIVE, session.cipher.encryptionMethod(), sessionId.toShort(), token.toInt())
        // The KEEPALIVE is a header with an empty payload, and the send result is not checked.
        provider.send(AuthUtils.computeSignature(header, ByteArray(0)))
    }

    /**
     * Any packet passed here counts as a reply; its contents are not read.
     */
    fun onPacket(packet: DecodedPacket) {
        lastReply = System.currentTimeMillis()
    }

    fun stop() {
        isRunning = false
        // Cancelling interrupts the pending delay, so the loop ends without waiting out the
        // interval.
        job?.cancel()
    }
}
