package app.vpn;

/** Where the VPN interface of VpnConfigFactory stands. */
public enum ServerUnavailableCreator {
    IDLE,
    CREATING,
    ACTIVE
}
