/*
 * Runs the receive side of a UDP tunnel: packets pulled from the AddressProvider are split into an
 * 8-byte header and a payload, dispatched by packet type, decrypted when the controller allows it,
 * and written to the TUN file descriptor. receive opens the TUN output stream, publishes it on the
 * controller and runs receiveLoop until dataFlowActive turns false, a handler returns true, or the
 * coroutine is cancelled. Fragments go through the controller's fragment assembler and are written
 * only once reassembled. Every TUN write holds service.guard, the same lock used when clearing
 * service.tunOutput. Fatal TUN write errors, socket errors and server close packets are handed to
 * the controller, CloseTask or DisconnectTask.
 */
package app.vpn2

import android.os.ParcelFileDescriptor
import auth.support.AuthUtils
import logging.logDebug
import logging.logDebugWithMetadata
import logging.logErrorMetadata
import logging.logInfoWithMetadata
import logging.logWarningMessage
import logging.logWarningMetadata
import logging.logWarningWithMetadata
import app.net.AddressProvider
import protocol.DecodedPacket
import protocol.PacketType
import protocol.ProtocolState
import vpn.state.Connected
import vpn.state.Disconnecting
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import java.io.FileOutputStream
import java.net.SocketException

/**
 * Holds the packet source, the TUN descriptor and the controller; each handler reads and updates
 * the controller's shared flags, counters, session and lock.
 */
internal class UdpReceiverTask(
    private val handler: AddressProvider,
    private val descriptor: ParcelFileDescriptor,
    private val service: VpnConnectionController
) {
    /**
     * Cancellation is rethrown so the coroutine ends as cancelled, while any other exception ends
     * the loop with a warning; both paths reach the finally cleanup.
     */
    suspend fun CoroutineScope.receive() {
        logDebug("UDP receiver coroutine started")
        val tunOutput = FileOutputStream(descriptor.fileDescriptor)
        // Published on the controller so other code can reach the same stream; it is cleared again
        // in finally.
        service.tunOutput = tunOutput
        try {
            receiveLoop(tunOutput)
        } catch (e: CancellationException) {
            logDebug("UDP receiver cancelled")
            throw e
        } catch (e: Exception) {
            logWarningWithMetadata("UDP receiver fatal error", mapOf("error" to (e.message ?: "unknown")), e)
        } finally {
            // Clears the shared reference only if it still points at this stream, so a different
            // stream stored there since is left in place.
            synchronized(service.guard) {
                if (service.tunOutput === tunOutput) {
                    service.tunOutput = null
                }
            }
            try {
                // The stream is closed whether or not the reference was cleared; a close failure
                // is logged and not rethrown.
                tunOutput.close()
            } catch (e: Exception) {
                logErrorMetadata("Error closing TUN output stream", mapOf("error" to (e.message ?: "unknown")))
            }
            logDebug("UDP receiver coroutine stopped")
        }
    }

    private suspend fun CoroutineScope.receiveLoop(tunOutput: FileOutputStream) {
        // dataFlowActive is checked before each packet, and ensureActive throws
        // CancellationException once the job is cancelled, so cancellation takes effect even while
        // packets keep arriving.
        while (service.dataFlowActive.get()) {
            coroutineContext.ensureActive()

            try {
                // A failed Result becomes null and, like an empty array, is skipped at once with
                // no pause.
                val data = handler.nextPacket().getOrNull()
                if (data == null || data.isEmpty()) continue

                val f = try {
                    // The first 8 bytes go to AuthUtils.parseHeader and the rest is copied out as
                    // the payload. A 20-byte datagram gives a 12-byte payload; a 5-byte one is
                    // rejected, logged and skipped.
                    if (data.size < 8) {
                        throw IllegalArgumentException("Packet data must be at least 8 bytes")
                    }
                    DecodedPacket(
                        AuthUtils.parseHeader(data),
                        data.copyOfRange(8, data.size)
                    )
                } catch (e: Exception) {
                    logWarningMetadata("Failed to parse SDWAN packet", mapOf("error" to (e.message ?: "unknown"), "packet_size" to data.size))
                    continue
                }

                // processPacket and the helpers it calls return true only when the loop must stop.
                if (processPacket(f, tunOutput)) break
            } catch (e: SocketException) {
                // Socket errors either end the loop during shutdown or are logged and retried
                // after a short pause.
                if (handleSocketError(e)) break
            } catch (e: CancellationException) {
                // Caught ahead of the generic Exception branch so cancellation reaches receive
                // instead of being treated as a recoverable error.
                throw e
            } catch (e: Exception) {
                logWarningWithMetadata("UDP receiver unexpected error", mapOf("error" to (e.message ?: "unknown"), "error_type" to e.javaClass.simpleName), e)
                // The 10 ms pause keeps a repeating failure from spinning the loop at full speed.
                delay(10)
            }
        }
    }

    // Returns true when the receive loop must stop.
    private suspend fun CoroutineScope.processPacket(f: DecodedPacket, tunOutput: FileOutputStream): Boolean {
        // Dispatch on the declaration position of the packet type in PacketType.
        when (f.header.type.ordinal) {
            // For these types, a true result from isPacketTypeAllowed means the payload is
            // decrypted with the session cipher before writing; a false result writes the payload
            // as received.
            3, 7, 8, 9, 10, 12 -> {
                if (service.isPacketTypeAllowed(f.header.type)) {
                    val handler = service.authSession
                    if (handler != null) {
                        val decrypted = try {
                            handler.cipher.decrypt(f.payload)
                        } catch (e: Exception) {
                            logWarningMetadata("Failed to decrypt data packet", mapOf("error" to (e.message ?: "unknown"), "packet_type" to f.header.type.name))
                            // A decryption failure drops only this packet and the loop continues.
                            return false
                        }
                        return writeToTun(decrypted, f, tunOutput)
                    } else {
                        // With no session to decrypt with, the packet is dropped and control falls
                        // through to return false.
                        logWarningMessage("No protocol handler available for decryption")
                    }
                } else {
                    return writeToTun(f.payload, f, tunOutput)
                }
            }
            11, 13 -> return handleFragment(f, f.payload, tunOutput)
            6 -> return handleServerClose(f)
            // Handed to the heartbeat when one is set; nothing from this packet is written to the
            // TUN.
            5 -> {
                val heartbeat = service.heartbeat
                if (heartbeat != null) {
                    heartbeat.onPacket(f)
                } else {
                    val handler = service.authSession
                    if (handler != null) {
                        val state = handler.state
                        if (state != null) {
                            synchronized(state.lock) {
                                System.currentTimeMillis()
                            }
                        }
                    }
                }
            }
            else -> {
                // Every other type is only logged, with its session id and token.
                logInfoWithMetadata("UDP receiver: Control packet received", mapOf(
                    "packet_type" to f.header.type.name,
                    "session_id" to f.header.sessionId,
                    "token" to f.header.token
                ))
            }
        }
        return false
    }

    private suspend fun CoroutineScope.writeToTun(payload: ByteArray, f: DecodedPacket, tunOutput: FileOutputStream): Boolean {
        // Empty payloads, such as a decryption that yields no bytes, are skipped before the reply
        // restore and the write.
        if (payload.isEmpty()) {
            logWarningMetadata("Empty IP payload, skipping TUN write", mapOf("packet_type" to f.header.type.name))
            return false
        }
        // An answer from the split-DNS server gets back the address its query was sent to.
        service.settings.restoreReply(payload)
        try {
            synchronized(service.guard) {
                // The write holds service.guard, the lock receive takes when clearing
                // service.tunOutput.
                tunOutput.write(payload)
            }
        } catch (e: Exception) {
            return handleTunWriteError(e, payload, f)
        }
        // The counters are updated only after a successful write.
        service.txBytes.addAndGet(payload.size.toLong())
        service.packetsIn.incrementAndGet()
        return false
    }

    private suspend fun CoroutineScope.handleTunWriteError(e: Exception, payload: ByteArray, f: DecodedPacket): Boolean {
        val message = e.message ?: "unknown"
        // first_bytes holds up to the first 16 bytes in two-digit uppercase hex separated by
        // spaces, or "empty".
        val context = mapOf(
            "error" to message,
            "ip_payload_size" to payload.size,
            "packet_type" to f.header.type.name,
            "was_encrypted" to (f.header.type == PacketType.DATA_ENCRYPTED),
            "first_bytes" to if (payload.isEmpty()) "empty" else payload.take(16).joinToString(" ") { "%02X".format(it) }
        )
        // While the tunnel is live (data flowing, not Disconnecting, no cleanup pending), fatal IO
        // errors stop the loop and other errors are only logged. During shutdown, every write
        // failure stops the loop.
        if (service.dataFlowActive.get() && service.stateFlow.value !is Disconnecting && !service.cleanupPending.get()) {
            when {
                service.isFatalIoError(e) -> {
                    // compareAndSet lets only the first fatal failure report the error and launch
                    // CloseTask; later ones are just logged. Either way data flow is switched off
                    // and the TUN reader job is cancelled.
                    if (service.tunWriteFailureFlag.compareAndSet(false, true)) {
                        logWarningWithMetadata("Failed to write IP payload to TUN interface (fatal)", context, e)
                        service.handleTunNetworkError("TUN write failed: $message")
                        // CloseTask runs on the controller's scope on an IO thread, outside this
                        // loop.
                        service.scope.launch(Dispatchers.IO) { CloseTask(service).close() }
                    } else {
                        logErrorMetadata("TUN write failed again after fatal handling, stopping UDP receiver", context)
                    }
                    service.dataFlowActive.set(false)
                    service.tunReaderJob?.cancel()
                    return true
                }
                else -> logWarningWithMetadata("Failed to write IP payload to TUN interface", context, e)
            }
            return false
        } else {
            logDebugWithMetadata("TUN write failed during shutdown, stopping UDP receiver", context)
            return true
        }
    }

    private suspend fun CoroutineScope.handleFragment(f: DecodedPacket, payload: ByteArray, tunOutput: FileOutputStream): Boolean {
        return try {
            // reassemble returns null until the whole packet is available; the completed packet
            // then gets the same reply restore, guarded write and counter updates as a single
            // packet.
            val fragment = AuthUtils.parseFragment(payload)
            val reassembled = service.fragmentAssembler.reassemble(fragment)
            if (reassembled != null) {
                service.settings.restoreReply(reassembled)
                synchronized(service.guard) {
                    tunOutput.write(reassembled)
                }
                service.txBytes.addAndGet(reassembled.size.toLong())
                service.packetsIn.incrementAndGet()
            }
            false
        } catch (e: Exception) {
            val message = e.message ?: "unknown"
            val context = mapOf(
                "error" to message,
                "packet_type" to f.header.type.name,
                "fragment_size" to payload.size
            )
            // Non-fatal errors drop the fragment and keep the loop running. Fatal IO errors always
            // stop it, but they call onTunDisconnect and cancel the reader only while the tunnel
            // is still live.
            when {
                service.isFatalIoError(e) -> {
                    if (service.dataFlowActive.get() && service.stateFlow.value !is Disconnecting && !service.cleanupPending.get()) {
                        logWarningWithMetadata("Fragment TUN write fatal IO error - triggering disconnect", context, e)
                        service.onTunDisconnect("Fragment TUN write failed: $message")
                        service.tunReaderJob?.cancel()
                        true
                    } else {
                        logDebugWithMetadata("Fragment TUN write failed during shutdown, stopping UDP receiver", context)
                        true
                    }
                }
                else -> {
                    logWarningWithMetadata("Failed to process fragment packet", context, e)
                    false
                }
            }
        }
    }

    private suspend fun CoroutineScope.handleServerClose(f: DecodedPacket): Boolean {
        val sessionId = f.header.sessionId
        val token = f.header.token
        // Ignore close packets that do not match the currently established session.
        val currentSession = service.authSession?.state?.sessionInfo()
        // With no current session info, the close is accepted without comparing ids.
        if (currentSession != null) {
            // Both sides are widened, without sign, to Int and Long so the ids compare by numeric value. The
            // casts assume sessionInfo yields UShort and UInt. Any other type throws, and
            // receiveLoop logs it as an unexpected error.
            val pkSid = sessionId.toInt() and 0xFFFF
            val pkTok = token.toLong() and 0xFFFFFFFFL
            val curSid = (currentSession.first as UShort).toInt()
            val curTok = (currentSession.second as UInt).toLong()
            if (pkSid != curSid || pkTok != curTok) {
                logErrorMetadata("UDP receiver: ignoring close packet from stale session", mapOf(
                    "packet_session_id" to sessionId,
                    "packet_token" to token,
                    "session_id" to currentSession.first,
                    "token" to currentSession.second
                ))
                return false
            }
        }
        logDebugWithMetadata("UDP receiver: Server close packet received", mapOf(
            "packet_type" to f.header.type.name,
            "session_id" to sessionId,
            "token" to token
        ))
        val handler = service.authSession
        if (handler != null) {
            try {
                // A failed transition is logged and does not stop the disconnect that follows.
                handler.state.transition(ProtocolState.CLOSED, "Server sent close packet")
                logDebug("Protocol state updated to CLOSED due to server close packet")
            } catch (e: Exception) {
                logWarningWithMetadata("Failed to update protocol state on close packet", mapOf("error" to (e.message ?: "unknown")), e)
            }
        }
        service.onServerClose()
        logDebug("Server initiated disconnect - executing full disconnect process")
        // DisconnectTask runs on the controller's scope on an IO thread, and the loop is not told
        // to stop here.
        service.scope.launch(Dispatchers.IO) { DisconnectTask(service).disconnect() }
        return false
    }

    // Returns true when the receive loop must stop.
    private suspend fun CoroutineScope.handleSocketError(e: SocketException): Boolean {
        // Any of these means the socket failed as part of shutdown: data flow off, cleanup
        // pending, a bad-descriptor message, or the provider reporting it is not connected. The
        // loop then stops with only a debug log.
        if (!service.dataFlowActive.get() ||
            service.cleanupPending.get() ||
            e.message?.contains("Bad file descriptor") == true ||
            e.message?.contains("EBADF") == true ||
            !handler.isConnected()
        ) {
            logDebugWithMetadata("UDP socket closed during shutdown", mapOf(
                "error_message" to (e.message ?: "unknown"),
                "data_flow_active" to service.dataFlowActive.get(),
                "connection_state" to handler.isConnected()
            ))
            return true
        }

        logWarningWithMetadata("UDP receiver socket error", mapOf(
            "error" to (e.message ?: "unknown"),
            "error_type" to e.javaClass.simpleName
        ), e)

        val error = e.message.orEmpty()
        // Unreachable-style errors are passed to handleTunNetworkError only while the state is
        // Connected.
        if (service.isUnreachableError(error)) {
            val currentState = service.stateFlow.value
            if (currentState is Connected) {
                logErrorMetadata("Network error detected in UDP receiver, notifying UI for reconnect", mapOf(
                    "error_message" to error,
                    "current_state" to service.stateFlow.value.status
                ))
                service.handleTunNetworkError(error)
            }
        }
        // Every other socket error keeps the loop running after a 10 ms pause.
        delay(10)
        return false
    }
}
