package errorcode;

/**
 * Error codes carried by every VPNServiceError. The numeric code, the category and the severity
 * name go to Flutter in the error map ("error_code", "error_category", "error_severity"), and
 * name() goes into parcels. ErrorMessageProvider has a text for 36 of them; the others show the
 * generic text with their code. Codes 2000 and up are authentication codes, like the ones the
 * SD-WAN gateway sends.
 */
public enum VpnErrorCode {
    UNKNOWN(1000, "general", Severity.MEDIUM),
    DEFAULT(1001, "general", Severity.MEDIUM),
    INIT(1002, "general", Severity.HIGH),
    g(1003, "general", Severity.HIGH),        // internal error
    h(1004, "general", Severity.LOW),         // invalid parameter
    i(1005, "general", Severity.LOW),         // resource not found
    m(1006, "general", Severity.MEDIUM),      // resource limit reached
    n(1007, "general", Severity.MEDIUM),      // service unavailable
    PERMISSION_DENIED(1100, "permission", Severity.HIGH),
    k(1101, "permission", Severity.HIGH),     // permission denied
    L(1102, "permission", Severity.HIGH),     // VPN permission denied
    AUTHENTICATION_FAILED(2000, "authentication", Severity.HIGH),
    l(2001, "authentication", Severity.MEDIUM),  // authentication required
    v(2002, "authentication", Severity.HIGH),    // invalid credentials
    w(2003, "authentication", Severity.MEDIUM),  // credentials expired
    x(2004, "authentication", Severity.MEDIUM),  // too many attempts
    y(2005, "authentication", Severity.CRITICAL), // account locked
    z(2006, "authentication", Severity.MEDIUM),  // invalid token
    A(2007, "authentication", Severity.MEDIUM),  // token expired
    B(2008, "authentication", Severity.MEDIUM),  // credentials missing
    NO_CREDENTIALS(2009, "authentication", Severity.MEDIUM),
    NETWORK_ERROR(3000, "network", Severity.MEDIUM),
    TIMEOUT(3001, "network", Severity.MEDIUM),
    o(3002, "network", Severity.MEDIUM),      // network unreachable
    p(3003, "network", Severity.MEDIUM),      // network timeout
    q(3004, "network", Severity.MEDIUM),      // DNS resolution failed
    r(3005, "network", Severity.MEDIUM),      // connection reset
    s(3006, "network", Severity.MEDIUM),      // connection closed
    t(3007, "network", Severity.MEDIUM),      // proxy error
    u(3008, "network", Severity.HIGH),        // TLS error
    INTERFACE_ERROR(4000, "vpn", Severity.HIGH),
    RECONNECTION_FAILED(4001, "vpn", Severity.HIGH),
    ALREADY_CONNECTED(4002, "vpn", Severity.LOW),
    C(4003, "vpn", Severity.HIGH),            // tunnel init failed
    D(4004, "vpn", Severity.HIGH),            // tunnel closed
    E(4005, "vpn", Severity.HIGH),            // device error
    F(4006, "vpn", Severity.MEDIUM),          // routing error
    G(4007, "vpn", Severity.HIGH),            // encryption error
    H(5000, "configuration", Severity.MEDIUM), // invalid configuration
    I(5001, "configuration", Severity.MEDIUM), // configuration missing
    J(5002, "configuration", Severity.MEDIUM), // configuration permission denied
    N(6000, "protocol", Severity.HIGH),       // handshake failed
    O(6001, "protocol", Severity.HIGH),       // protocol encryption error
    P(6002, "protocol", Severity.HIGH),       // protocol decryption error
    M(7000, "system", Severity.CRITICAL),     // system error
    PLATFORM_UNSUPPORTED(7001, "system", Severity.CRITICAL);

    public enum Severity { LOW, MEDIUM, HIGH, CRITICAL }

    public final int code;
    public final String category;
    public final Severity severity;

    VpnErrorCode(int code, String category, Severity severity) {
        this.code = code;
        this.category = category;
        this.severity = severity;
    }
}
