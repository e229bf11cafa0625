/*
 * Runs a loop that reads raw packets from the TUN descriptor and, while the controller reports it
 * is running, filters each one, encapsulates it and sends it through the sink. The controller
 * passed in holds all the shared state: the running and cleanup flags, the byte and packet
 * counters, the current auth session, the connection state flow and the UDP reader job. A read
 * error, a send error or a packet error is logged and the loop moves on. The loop stops when the
 * controller stops running, on end of stream, on a fatal IO error, or on cancellation. The input
 * stream is closed in the finally block on every exit.
 */
package app.vpn2

import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import logging.logDebug
import logging.logErrorMetadata
import logging.logWarningMetadata
import logging.logWarningWithMetadata
import packet.PacketAction
import app.net.AddressProvider
import vpn.state.Connected
import vpn.state.Disconnecting

/**
 * Reads packets from the TUN interface and forwards them to the tunnel sink.
 */
internal class TunReader(
    private val sink: AddressProvider,
    private val tunDescriptor: ParcelFileDescriptor,
    private val service: VpnConnectionController,
) {
    /**
     * Suspends until the loop ends. The stream it opens on tunDescriptor is closed before it
     * returns.
     */
    suspend fun run(scope: CoroutineScope) {
        logDebug(scope, "TUN reader coroutine started")

        // One buffer is reused for every read. Each forwarded packet is copied out of it first, so
        // the next read cannot overwrite data already passed downstream.
        val buffer = ByteArray(32768)
        val input = FileInputStream(tunDescriptor.fileDescriptor)

        try {
            // The flag is checked once per pass. Clearing it takes effect only after the current
            // blocking read returns or throws.
            while (service.isRunning.get()) {
                // Throws cancellation if the scope is cancelled. The outer catch at the end logs
                // it and rethrows it.
                scope.coroutineContext.ensureActive()

                try {
                    // runInterruptible runs the blocking read on the IO dispatcher and interrupts
                    // that thread if the coroutine is cancelled. The result is the byte count, or
                    // -1 at end of stream.
                    val bytesRead = runInterruptible(Dispatchers.IO) { input.read(buffer) }

                    if (bytesRead > 0) {
                        // Counts every byte read, including packets that are later dropped by the
                        // filter or because no session is ready.
                        service.bytesIn.addAndGet(bytesRead.toLong())

                        // Read into a local once, so the check below and the drop log use the same
                        // session even if the controller replaces it meanwhile.
                        val currentSession = service.authSession

                        // Only forward packets if protocol is connected
                        if (currentSession?.isDataState() == true) {
                            try {
                                // Trims to the bytes actually read. A 1400-byte read yields a
                                // 1400-byte array rather than the whole buffer.
                                val packet = buffer.copyOfRange(0, bytesRead)

                                // Check if the packet is passed on, modified or dropped
                                val settingsResult = service.settings.processPacket(packet)

                                // Only PASSTHROUGH falls through to encapsulation. MODIFIED writes
                                // the new packet back to the TUN side, but only when it is
                                // non-null. Every other action drops the packet without a log.
                                when (settingsResult.action) {
                                    PacketAction.PASSTHROUGH -> { /* forward the packet below */ }
                                    PacketAction.MODIFIED -> {
                                        // Packet was modified - write back directly to TUN
                                        settingsResult.packet?.let { modifiedPacket ->
                                            service.writeBackToTunnel(modifiedPacket)
                                        }
                                        continue // Don't send modified packet to protocol
                                    }
                                    else -> continue // Skip this packet
                                }

                                // 1. Encapsulate the packet
                                val encapsulated = service.encapsulate(packet)

                                // 2. Join header and payload
                                val data = encapsulated.header.toBytes() + encapsulated.payload

                                // 3. Send to the tunnel
                                val sendResult = sink.send(data)
                                // A failed send loses this packet but does not stop the loop; only
                                // the failure is logged here.
                                if (sendResult.isFailure) {
                                    val ex = sendResult.exceptionOrNull()
                                    val errorMessage = ex?.message ?: "unknown"
                                    val errorType = ex?.javaClass?.simpleName ?: "unknown"

                                    logWarningMetadata(
                                        scope,
                                        "TUN reader: Failed to send packet to UDP tunnel",
                                        mapOf(
                                            "error" to errorMessage,
                                            "error_type" to errorType,
                                        ),
                                    )

                                    // Network errors while sending notify the UI to trigger reconnection
                                    val isNetworkError = service.isUnreachableError(errorMessage)
                                    // The check runs on the message text; a null message was
                                    // already turned into "unknown" above.
                                    if (isNetworkError) {
                                        val currentState = service.stateFlow.value
                                        // Only handle if we're currently connected
                                        if (currentState is Connected) {
                                            logErrorMetadata(
                                                scope,
                                                "Network error detected in TUN data forwarding, notifying UI for reconnect",
                                                mapOf(
                                                    "error_message" to errorMessage,
                                                    "current_state" to service.stateFlow.value.status,
                                                ),
                                            )
                                            service.handleTunNetworkError(errorMessage)
                                        }
                                    }
                                } else {
                                    // Counts packets sent without error, so it can lag behind
                                    // bytesIn and the number of reads.
                                    service.packetsIn.incrementAndGet()
                                }
                            } catch (e: Exception) {
                                // Covers exceptions from the filter, the write-back, encapsulation
                                // and send. The packet size is logged and the loop goes on to the
                                // next read.
                                logWarningWithMetadata(
                                    scope,
                                    "TUN reader: Failed to process packet",
                                    mapOf(
                                        "error" to (e.message ?: "unknown"),
                                        "packet_size" to bytesRead,
                                    ),
                                    e,
                                )
                            }
                        } else {
                            // Logged at error level once for every packet read while the session
                            // is missing or not in a data state. Each such packet is discarded.
                            logErrorMetadata(
                                scope,
                                "TUN reader: Protocol not connected, dropping packet",
                                mapOf(
                                    "packet_size" to bytesRead,
                                    "protocol_available" to (currentSession != null),
                                    "protocol_connected" to (currentSession?.isDataState() == true),
                                ),
                            )
                        }
                    } else if (bytesRead <= 0) {
                        // Unexpected end of stream - this is a critical TUN interface failure
                        if (service.isRunning.get() && service.stateFlow.value !is Disconnecting &&
                            !service.cleanupPending.get()
                        ) {
                            // End of stream counts as a failure only if the controller is running,
                            // not Disconnecting, and has no cleanup pending. In that case it
                            // reports a disconnect and cancels the UDP reader job. Otherwise it is
                            // taken as normal shutdown.
                            logWarningMetadata(
                                scope,
                                "TUN interface reached end of stream unexpectedly - triggering disconnect",
                                mapOf("bytes_read" to bytesRead),
                            )

                            // Trigger disconnect
                            service.onTunDisconnect("TUN read end-of-stream (bytesRead=$bytesRead)")

                            // Stop the UDP reader that might be blocked on the dead TUN.
                            service.udpReaderJob?.cancel()
                        } else {
                            logDebug(scope, "TUN interface reached end of stream during shutdown, stopping reader")
                        }
                        // Both branches end the loop.
                        break
                    }
                } catch (e: IOException) {
                    // During shutdown or cleanup, a read failing on a closed descriptor is
                    // expected, so the reader leaves quietly without reporting a disconnect.
                    if (!service.isRunning.get() || service.cleanupPending.get()) {
                        logDebug(scope, "TUN interface closed during shutdown")
                        break
                    }
                    // The controller decides which IO errors are fatal. Fatal ones are handled
                    // like an unexpected end of stream, while the rest are retried.
                    val isFatal = service.isFatalIoError(e)
                    if (isFatal) {
                        logWarningWithMetadata(
                            scope,
                            "TUN reader fatal IO error - triggering disconnect",
                            mapOf(
                                "error" to (e.message ?: "unknown"),
                                "error_type" to e.javaClass.simpleName,
                            ),
                            e,
                        )

                        // Trigger a disconnect to the UI
                        service.onTunDisconnect("TUN read failed: " + (e.message ?: "unknown"))
                        // Stop the UDP reader as well
                        service.udpReaderJob?.cancel()
                        // Leaving the loop still passes through finally, which closes the input
                        // stream.
                        break
                    } else {
                        logWarningWithMetadata(
                            scope,
                            "TUN reader IO error",
                            mapOf(
                                "error" to (e.message ?: "unknown"),
                                "error_type" to e.javaClass.simpleName,
                            ),
                            e,
                        )
                        // Waits 10 ms before retrying so that an error which repeats on every read
                        // does not spin the loop.
                        delay(10)
                        continue
                    }
                } catch (e: Exception) {
                    logWarningWithMetadata(
                        scope,
                        "TUN reader unexpected error",
                        mapOf(
                            "error" to (e.message ?: "unknown"),
                            "error_type" to e.javaClass.simpleName,
                        ),
                        e,
                    )
                    // Same short pause for any other exception thrown by a read or by the checks
                    // around it.
                    delay(10)
                    continue
                }
            }
        } catch (e: CancellationException) {
            logDebug(scope, "TUN reader cancelled")
            throw e // Always re-throw cancellation
        } catch (e: Exception) {
            // Any other exception that escapes the loop is logged, and the method then returns
            // normally rather than failing the caller.
            logWarningWithMetadata(
                scope,
                "TUN reader fatal error",
                mapOf("error" to (e.message ?: "unknown")),
                e,
            )
        } finally {
            try {
                // Runs on every exit, including cancellation, so the stream on the TUN descriptor
                // is not left open.
                input.close()
            } catch (e: Exception) {
                logErrorMetadata(
                    scope,
                    "Error closing TUN input stream",
                    mapOf("error" to (e.message ?: "unknown")),
                )
            }
            // Logged after the close attempt, whether or not the close succeeded.
            logDebug(scope, "TUN reader coroutine stopped")
        }
    }
}
