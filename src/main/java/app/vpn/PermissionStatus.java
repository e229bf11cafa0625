package app.vpn;

/**
 * VPN consent status reported by VpnPermissionChecker. Its ordinals matter there: NOT_DETERMINED is 0 and
 * AUTHORIZED is 2.
 */
public enum PermissionStatus {
    NOT_DETERMINED,
    DENIED,
    AUTHORIZED,
    RESTRICTED
}
