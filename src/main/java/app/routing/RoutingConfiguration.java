/*
 * Holds one immutable routing and DNS setup: the routing mode, custom IPv4 routes, DNS and MTU
 * choices, split-DNS settings and encrypted-DNS blocking. isValid decides whether
 * RoutingConfigStore will accept it, and parseRoutes turns the route strings into RouteInfo
 * objects. equals, hashCode and toString cover every field, so two configurations compare by
 * value.
 */
package app.routing;

import java.util.ArrayList;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import vpn.config.RouteInfo;
import vpn.config.RoutingMode;

public final class RoutingConfiguration {
    public final RoutingMode mode;
    public final List customRoutes;
    public final String dnsMode;
    public final String customDns1;
    public final String customDns2;
    public final String mtuMode;
    /**
     * Zero in the default configuration; RoutingConfigStore.toSettingsMap reports any value at or
     * below zero as 1400 without changing this field.
     */
    public final int customMtu;
    public final boolean splitDnsEnabled;
    public final String splitDnsMode;
    public final List splitDnsCustomDomains;
    /**
     * The only nullable field: null means no override was supplied, and hashCode maps it to 0.
     */
    public final Boolean blockEncryptedDnsOverride;
    public final List blockEncryptedDnsHosts;

    /**
     * Defaults are mode ALL, DNS and MTU modes "server", MTU 0, split DNS off and no encrypted-DNS
     * override; RoutingConfigStore also falls back to this when reading the stored configuration
     * fails.
     */
    public RoutingConfiguration() {
        this(RoutingMode.ALL, CollectionsKt.emptyList(), "server", "", "", "server", 0, false, "", CollectionsKt.emptyList(), null, CollectionsKt.emptyList());
    }

    public RoutingConfiguration(
            RoutingMode mode,
            List customRoutes,
            String dnsMode,
            String customDns1,
            String customDns2,
            String mtuMode,
            int customMtu,
            boolean splitDnsEnabled,
            String splitDnsMode,
            List splitDnsCustomDomains,
            Boolean blockEncryptedDnsOverride,
            List blockEncryptedDnsHosts) {
        this.mode = mode;
        this.customRoutes = customRoutes;
        this.dnsMode = dnsMode;
        this.customDns1 = customDns1;
        this.customDns2 = customDns2;
        this.mtuMode = mtuMode;
        this.customMtu = customMtu;
        this.splitDnsEnabled = splitDnsEnabled;
        this.splitDnsMode = splitDnsMode;
        this.splitDnsCustomDomains = splitDnsCustomDomains;
        this.blockEncryptedDnsOverride = blockEncryptedDnsOverride;
        this.blockEncryptedDnsHosts = blockEncryptedDnsHosts;
    }

    public final int getCustomMtu() {
        return this.customMtu;
    }

    public final String getDnsMode() {
        return this.dnsMode;
    }

    public final String getMtuMode() {
        return this.mtuMode;
    }

    /**
     * Mode ordinals 0 and 1 always pass; ordinal 2 passes only with a non-empty route list in
     * which every entry is a dotted IPv4 address with a prefix; any other ordinal throws.
     */
    public final boolean isValid() {
        int ordinal = this.mode.ordinal();
        if (ordinal == 0 || ordinal == 1) {
            return true;
        }
        if (ordinal == 2) {
            List routes = this.customRoutes;
            if (routes.isEmpty()) {
                return false;
            }
            if (routes.isEmpty()) {
                return true;
            }
            // every route must be an IPv4 address with a prefix length, e.g. a.b.c.d/n
            for (String it : (List<String>) routes) {
                try {
                    List routeParts = StringsKt.split(it, new String[]{"/"}, false, 0);
                    if (routeParts.size() != 2) {
                        return false;
                    }
                    String ip = (String) routeParts.get(0);
                    int prefix = Integer.parseInt((String) routeParts.get(1));
                    List ipParts = StringsKt.split(ip, new String[]{"."}, false, 0);
                    if (ipParts.size() != 4) {
                        return false;
                    }
                    if (!ipParts.isEmpty()) {
                        for (Object ipElem : ipParts) {
                            int octet = Integer.parseInt((String) ipElem);
                            if (octet < 0 || octet >= 256) {
                                return false;
                            }
                        }
                    }
                    if (prefix < 0 || prefix >= 33) {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
            return true;
        }
        // Not caught here; RoutingConfigStore.applyConfiguration catches it and reports the update
        // as failed.
        throw new NoWhenBranchMatchedException();
    }

    public final ArrayList<RouteInfo> parseRoutes() {
        ArrayList<RouteInfo> parsed = new ArrayList<>();
        for (String route : (List<String>) this.customRoutes) {
            RouteInfo info = null;
            try {
                List routeParts = StringsKt.split(route, new String[]{"/"}, false, 0);
                if (routeParts.size() == 2) {
                    String ip = (String) routeParts.get(0);
                    int prefix = Integer.parseInt((String) routeParts.get(1));
                    info = new RouteInfo(ip, prefix, null, null);
                }
            } catch (Exception e) {
            }
            if (info != null) {
                parsed.add(info);
            }
        }
        return parsed;
    }

    /**
     * Compares mode by identity, customMtu and splitDnsEnabled by value, and every other field
     * through Intrinsics.areEqual.
     */
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RoutingConfiguration)) {
            return false;
        }
        RoutingConfiguration otherConfig = (RoutingConfiguration) other;
        return this.mode == otherConfig.mode
                && Intrinsics.areEqual(this.customRoutes, otherConfig.customRoutes)
                && Intrinsics.areEqual(this.dnsMode, otherConfig.dnsMode)
                && Intrinsics.areEqual(this.customDns1, otherConfig.customDns1)
                && Intrinsics.areEqual(this.customDns2, otherConfig.customDns2)
                && Intrinsics.areEqual(this.mtuMode, otherConfig.mtuMode)
                && this.customMtu == otherConfig.customMtu
                && this.splitDnsEnabled == otherConfig.splitDnsEnabled
                && Intrinsics.areEqual(this.splitDnsMode, otherConfig.splitDnsMode)
                && Intrinsics.areEqual(this.splitDnsCustomDomains, otherConfig.splitDnsCustomDomains)
                && Intrinsics.areEqual(this.blockEncryptedDnsOverride, otherConfig.blockEncryptedDnsOverride)
                && Intrinsics.areEqual(this.blockEncryptedDnsHosts, otherConfig.blockEncryptedDnsHosts);
    }

    /**
     * Folds the fields in declaration order with multiplier 31 so equal configurations hash alike;
     * the lists are dereferenced directly, so a null list throws NullPointerException here, while
     * a null override adds 0.
     */
    public final int hashCode() {
        int result = this.mode.hashCode();
        int result2 = (result * 31) + this.customRoutes.hashCode();
        int i1 = (result2 * 31 + this.dnsMode.hashCode()) * 31;
        int i2 = (i1 + this.customDns1.hashCode()) * 31;
        int i3 = (i2 + this.customDns2.hashCode()) * 31;
        int i4 = (i3 + this.mtuMode.hashCode()) * 31;
        int i5 = (i4 + this.customMtu) * 31;
        int i6 = (Boolean.hashCode(this.splitDnsEnabled) + i5) * 31;
        int i7 = (i6 + this.splitDnsMode.hashCode()) * 31;
        int i8 = (this.splitDnsCustomDomains.hashCode() + i7) * 31;
        int i9 = (this.blockEncryptedDnsOverride == null ? 0 : this.blockEncryptedDnsOverride.hashCode()) + i8;
        return (i9 * 31) + this.blockEncryptedDnsHosts.hashCode();
    }

    public final String toString() {
        return "RoutingConfiguration(mode=" + this.mode + ", customRoutes=" + this.customRoutes + ", dnsMode=" + this.dnsMode + ", customDns1=" + this.customDns1 + ", customDns2=" + this.customDns2 + ", mtuMode=" + this.mtuMode + ", customMtu=" + this.customMtu + ", splitDnsEnabled=" + this.splitDnsEnabled + ", splitDnsMode=" + this.splitDnsMode + ", splitDnsCustomDomains=" + this.splitDnsCustomDomains + ", blockEncryptedDnsOverride=" + this.blockEncryptedDnsOverride + ", blockEncryptedDnsHosts=" + this.blockEncryptedDnsHosts + ")";
    }
}
