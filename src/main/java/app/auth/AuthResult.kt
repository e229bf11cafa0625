package app.auth

/** The outcome of one sign-in: the session ids on success, else the message and error code. */
data class AuthResult(
    val success: Boolean,
    val sessionId: UShort? = null,
    val token: UInt? = null,
    val message: String? = null,
    val errorCode: Int? = null,
    val latencyMs: Int? = null
) {
    /**
     * For Java, which has no unsigned types: the ids as they come in the packet header. [defaults]
     * is not read: every value is given here.
     */
    constructor(success: Boolean, sessionId: Short?, token: Int?, message: String?, errorCode: Int?, latencyMs: Int?, defaults: Int) :
        this(success, sessionId?.toUShort(), token?.toUInt(), message, errorCode, latencyMs)
}
