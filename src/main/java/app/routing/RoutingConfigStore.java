/*
 * Keeps the current RoutingConfiguration in memory and converts it to and from a flat settings map
 * keyed by strings such as "mode" and "custom_routes". updateFromSettings reads each key with a
 * type check and a fallback, builds a configuration and hands it to applyConfiguration, which
 * validates it with isValid before swapping it in under the lock. getConfiguration and
 * toSettingsMap read the current snapshot. Each public method logs its work and turns exceptions
 * into defaults or false instead of throwing.
 */
package app.routing;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import app.typeface.TypefaceUtils;

import vpn.config.RoutingMode;

public final class RoutingConfigStore {
    /**
     * Replaced as a whole by applyConfiguration, and written only while holding lock; a reader
     * needs just one consistent reference to see a complete configuration.
     */
    public volatile RoutingConfiguration configuration = new RoutingConfiguration();
    public final Object lock = new Object();

    /**
     * Returns an empty list for anything that is not a List; otherwise null elements are skipped,
     * every other element goes through toString and StringsKt.trim, and results for which
     * StringsKt.isBlank holds are dropped.
     */
    public static List toStringList(Object value) {
        List<?> rawList = value instanceof List ? (List) value : null;
        if (rawList == null) {
            return CollectionsKt.emptyList();
        }
        ArrayList<String> items = new ArrayList<>();
        for (Object item : rawList) {
            String text = item != null ? item.toString() : null;
            String trimmed = text != null ? StringsKt.trim(text).toString() : null;
            if (trimmed != null) {
                items.add(trimmed);
            }
        }
        ArrayList filtered = new ArrayList();
        for (Object it : items) {
            if (!StringsKt.isBlank((String) it)) {
                filtered.add(it);
            }
        }
        return filtered;
    }

    /**
     * Copies the reference under lock and logs it; if anything throws, a fresh default
     * configuration is returned but not stored, so the held configuration stays as it was.
     */
    public final RoutingConfiguration getRoutingConfiguration() {
        try {
            TypefaceUtils.logInfo(this, "Retrieving current routing configuration from memory");
            RoutingConfiguration config;
            synchronized (this.lock) {
                config = this.configuration;
            }
            String modeValue = config.mode.getValue();
            int routeCount = config.customRoutes.size();
            String routesValue = config.customRoutes.toString();
            TypefaceUtils.logInfoWithMetadata(this, "Retrieved routing configuration from memory", MapsKt.mapOf(new Pair("mode", modeValue), new Pair("custom_routes_count", routeCount), new Pair("custom_routes", routesValue)));
            return config;
        } catch (Exception e) {
            String error = e.getMessage();
            if (error == null) {
                error = "unknown";
            }
            TypefaceUtils.logWarningWithMetadata(this, "Exception retrieving routing configuration, returning defaults", MapsKt.mapOf(new Pair("error", error)), null);
            return new RoutingConfiguration();
        }
    }

    /**
     * Keys match the ones updateFromSettings reads, but a round trip is not exact: a stored
     * customMtu of 0 comes back as 1400, and custom_routes becomes one string built with the
     * separator ",".
     */
    public final Map toSettingsMap() {
        RoutingConfiguration config = getRoutingConfiguration();
        int customMtu = config.getCustomMtu();
        if (customMtu <= 0) {
            customMtu = 1400;
        }
        return MapsKt.mapOf(new Pair("mode", config.mode.getValue()), new Pair("custom_routes", CollectionsKt.joinToString(config.customRoutes, ",", "", "", -1, "...", null)), new Pair("dns_mode", config.getDnsMode()), new Pair("custom_dns1", config.customDns1), new Pair("custom_dns2", config.customDns2), new Pair("mtu_mode", config.getMtuMode()), new Pair("custom_mtu", customMtu), new Pair("split_dns_enabled", config.splitDnsEnabled), new Pair("split_dns_mode", config.splitDnsMode), new Pair("split_dns_custom_domains", config.splitDnsCustomDomains), new Pair("block_encrypted_dns_override", config.blockEncryptedDnsOverride), new Pair("block_encrypted_dns_hosts", config.blockEncryptedDnsHosts));
    }

    /**
     * Every value is type-checked, and the mode, DNS, MTU and split-DNS scalar keys fall back to
     * the no-argument constructor's defaults when missing or of the wrong type, so {"mode": 5}
     * yields mode ALL. Returns what applyConfiguration returns, or false on an exception.
     */
    public final boolean updateFromSettings(Map settings) {
        try {
            TypefaceUtils.logDebugWithMetadata(this, "Updating routing configuration from Flutter settings", MapsKt.mapOf(new Pair("settings", settings.toString())));
            Object modeValue = settings.get("mode");
            RoutingMode mode = null;
            String modeString = modeValue instanceof String ? (String) modeValue : null;
            if (modeString == null) {
                modeString = "all";
            }
            // Locale.ROOT keeps the lowercasing independent of the device locale, so "IPFILTER"
            // still matches "ipfilter" under a Turkish locale; any other text, including a typo,
            // silently selects ALL.
            String lowerCase = modeString.toLowerCase(Locale.ROOT);
            if (lowerCase.equals("ipfilter")) {
                mode = RoutingMode.IPFILTER;
            } else if (lowerCase.equals("custom")) {
                mode = RoutingMode.CUSTOM;
            } else {
                mode = RoutingMode.ALL;
            }
            Object routesValue = settings.get("custom_routes");
            String routesString = routesValue instanceof String ? (String) routesValue : null;
            if (routesString == null) {
                routesString = "";
            }
            List parsedRoutes;
            if (StringsKt.isBlank(routesString)) {
                parsedRoutes = CollectionsKt.emptyList();
            } else {
                // The string is split on ","; each token goes through StringsKt.trim and tokens for
                // which StringsKt.isBlank holds are dropped, so the entries are not checked until
                // isValid runs in applyConfiguration.
                Iterable routeTokens = StringsKt.split(routesString, new String[]{","}, false, 0);
                ArrayList trimmedRoutes = new ArrayList(CollectionsKt.collectionSizeOrDefault(routeTokens, 10));
                for (String token : (Iterable<String>) routeTokens) {
                    trimmedRoutes.add(StringsKt.trim(token).toString());
                }
                ArrayList nonBlankRoutes = new ArrayList();
                for (Object route : trimmedRoutes) {
                    if (!StringsKt.isBlank((String) route)) {
                        nonBlankRoutes.add(route);
                    }
                }
                parsedRoutes = nonBlankRoutes;
            }
            Object dnsModeValue = settings.get("dns_mode");
            String dnsMode = dnsModeValue instanceof String ? (String) dnsModeValue : null;
            if (dnsMode == null) {
                dnsMode = "server";
            }
            Object customDns1Value = settings.get("custom_dns1");
            String customDns1 = customDns1Value instanceof String ? (String) customDns1Value : null;
            if (customDns1 == null) {
                customDns1 = "";
            }
            Object customDns2Value = settings.get("custom_dns2");
            String customDns2 = customDns2Value instanceof String ? (String) customDns2Value : null;
            if (customDns2 == null) {
                customDns2 = "";
            }
            Object mtuModeValue = settings.get("mtu_mode");
            String mtuMode = mtuModeValue instanceof String ? (String) mtuModeValue : null;
            if (mtuMode == null) {
                mtuMode = "server";
            }
            Object customMtuValue = settings.get("custom_mtu");
            // Any Number is accepted and truncated by intValue, so 1400.9 becomes 1400; a missing
            // or non-numeric value gives 0.
            Number customMtuNumber = customMtuValue instanceof Number ? (Number) customMtuValue : null;
            int customMtu = customMtuNumber != null ? customMtuNumber.intValue() : 0;
            Object splitEnabledValue = settings.get("split_dns_enabled");
            Boolean splitEnabledFlag = splitEnabledValue instanceof Boolean ? (Boolean) splitEnabledValue : null;
            boolean splitDnsEnabled = splitEnabledFlag != null ? splitEnabledFlag.booleanValue() : false;
            Object splitModeValue = settings.get("split_dns_mode");
            String splitDnsMode = splitModeValue instanceof String ? (String) splitModeValue : null;
            if (splitDnsMode == null) {
                splitDnsMode = "";
            }
            List splitDnsCustomDomains = toStringList(settings.get("split_dns_custom_domains"));
            // Stays null unless the key holds a Boolean, so absence and a wrong type both mean no
            // override, unlike the split-DNS flag, which defaults to false.
            Boolean blockEncryptedDnsOverride = null;
            if (settings.containsKey("block_encrypted_dns_override")) {
                Object overrideValue = settings.get("block_encrypted_dns_override");
                if (overrideValue instanceof Boolean) {
                    blockEncryptedDnsOverride = (Boolean) overrideValue;
                }
            }
            List blockEncryptedDnsHosts = toStringList(settings.get("block_encrypted_dns_hosts"));
            // A bad route list or mode makes applyConfiguration return false and leaves the
            // previous configuration in place.
            return applyConfiguration(new RoutingConfiguration(mode, parsedRoutes, dnsMode, customDns1, customDns2, mtuMode, customMtu, splitDnsEnabled, splitDnsMode, splitDnsCustomDomains, blockEncryptedDnsOverride, blockEncryptedDnsHosts));
        } catch (Exception e) {
            String error = e.getMessage();
            if (error == null) {
                error = "unknown";
            }
            // Logs the whole settings map with the error so the rejected input can be seen.
            TypefaceUtils.logWarningWithMetadata(this, "Exception updating routing configuration from Flutter", MapsKt.mapOf(new Pair("error", error), new Pair("settings", settings.toString())), null);
            return false;
        }
    }

    /**
     * Validation runs before the lock is taken and the swap is the only write, so a rejected
     * configuration never replaces the current one; an exception from isValid, such as
     * NoWhenBranchMatchedException, is caught and reported as false.
     */
    public final boolean applyConfiguration(RoutingConfiguration newConfig) {
        try {
            String modeValue = newConfig.mode.getValue();
            int routeCount = newConfig.customRoutes.size();
            TypefaceUtils.logDebugWithMetadata(this, "Updating routing configuration in memory", MapsKt.mapOf(new Pair("mode", modeValue), new Pair("custom_routes_count", routeCount)));
            if (!newConfig.isValid()) {
                TypefaceUtils.logErrorWithMetadata(this, "Invalid routing configuration rejected", MapsKt.mapOf(new Pair("mode", newConfig.mode.getValue()), new Pair("routes", newConfig.customRoutes.toString())), null);
                return false;
            }
            synchronized (this.lock) {
                this.configuration = newConfig;
            }
            TypefaceUtils.logDebugWithMetadata(this, "Routing configuration updated successfully in memory", MapsKt.mapOf(new Pair("mode", newConfig.mode.getValue()), new Pair("custom_routes", newConfig.customRoutes.toString())));
            return true;
        } catch (Exception e) {
            String error = e.getMessage();
            if (error == null) {
                error = "unknown";
            }
            TypefaceUtils.logWarningWithMetadata(this, "Exception updating routing configuration", MapsKt.mapOf(new Pair("error", error)), null);
            return false;
        }
    }
}
