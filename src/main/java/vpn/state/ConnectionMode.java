package vpn.state;

/** What a connection goes to: one IWAN server, or an SR group. */
public abstract sealed class ConnectionMode permits IwanMode, OperationGroup {
}
