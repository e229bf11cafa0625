package vpn.config;

import kotlin.text.Regex;

/**
 * Holds the dotted-quad IPv4 check used by RouteInfo and VpnConfig: four decimal octets 0-255,
 * without leading zeros or signs.
 */
public final class ConfigurationInvalidCreator {
    public static final Regex validator = new Regex("((25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])");

    private ConfigurationInvalidCreator() {
    }
}
