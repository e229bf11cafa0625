package vpn.state;

/** The steps of a connect attempt, in the order they are published. */
public enum ConnectionProgress {
    INITIALIZING,
    RESOLVING_SERVER,
    AUTHENTICATING,
    ESTABLISHING_TUNNEL
}
