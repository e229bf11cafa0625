package protocol

import logging.logDebugWithMetadata

/** The protocol state of one session and the session id and token the gateway gave it. */
class StateHolder {
    @JvmField
    val lock = Any()

    @JvmField
    @Volatile
    var current: ProtocolState = ProtocolState.IDLE

    private var sessionId: UShort = 0u
    private var token: UInt = 0u

    fun sessionInfo(): Pair<UShort, UInt> = synchronized(lock) { Pair(sessionId, token) }

    /** Enters DATA with the ids of an accepted OPEN. */
    fun open(sessionId: Short, token: Int) {
        synchronized(lock) {
            this.sessionId = sessionId.toUShort()
            this.token = token.toUInt()
            current = ProtocolState.DATA
        }
    }

    fun transition(to: ProtocolState, reason: String) {
        val from = synchronized(lock) { current.also { current = to } }
        logDebugWithMetadata("Protocol state changed", mapOf("from" to from.name, "to" to to.name, "reason" to reason))
    }
}
