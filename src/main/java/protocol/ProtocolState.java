package protocol;

/** Where a session stands: not signed in yet, signed in and carrying data, or closed. */
public enum ProtocolState {
    IDLE,
    DATA,
    CLOSED
}
