package vpn.config;

/**
 * How traffic is routed into the tunnel. The order is fixed: RoutingConfiguration.isValid switches
 * on the ordinal. getValue() is the text used in the Flutter settings map ("mode") and in logs.
 */
public enum RoutingMode {
    ALL("all"),
    IPFILTER("ipfilter"),
    CUSTOM("custom");

    private final String value;

    RoutingMode(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }
}
