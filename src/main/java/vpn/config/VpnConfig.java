/*
 * Holds the full settings for one VPN tunnel: local address and prefix, MTU, included and excluded
 * routes, DNS servers, server endpoint, two IP filter rule lists and a routing mode, and passes
 * them through Android Parcels. isValid checks the scalar fields and DNS entries against fixed
 * ranges and ConfigurationInvalidCreator.validator. summarize builds a short log line, using
 * FunctionDispatcher opcodes 0 and 1 to print routes as CIDR text, while toString prints every
 * field in full. writeToParcel writes each route through RouteInfo.writeToParcel, so both classes
 * must keep their field order matched with their Parcel readers.
 */
package vpn.config;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;

import parcel.ConnectAttempt;

public final class VpnConfig implements Parcelable {
    /**
     * Parcel reading is handed to ConnectAttempt, which must read in the order writeToParcel
     * writes.
     */
    public static final Parcelable.Creator<VpnConfig> CREATOR = new ConnectAttempt(9);
    public final String localIP;
    public final int prefixLength;
    public final int mtu;
    /**
     * Holds RouteInfo items, as the casts in writeToParcel require; excludedRoutes follows the
     * same rule.
     */
    public final List routes;
    /**
     * Holds strings: isValid casts each entry to String and writeToParcel uses writeStringList;
     * the two IP filter lists are written the same way.
     */
    public final List dnsServers;
    public final List excludedRoutes;
    public final String serverAddress;
    public final int serverPort;
    public final List ipFilterInclusiveRules;
    public final List ipFilterExclusiveRules;
    public final RoutingMode routingMode;

    /**
     * excludedRoutes is not null-checked like the other lists. summarize, hashCode and
     * writeToParcel call methods on it, so it must not be null.
     */
    public VpnConfig(String localIP, int prefixLength, int mtu, List routes, List dnsServers, List excludedRoutes, String serverAddress, int serverPort, List ipFilterInclusiveRules, List ipFilterExclusiveRules, RoutingMode routingMode) {
        Intrinsics.checkNotNullParameter(localIP, "localIP");
        Intrinsics.checkNotNullParameter(routes, "routes");
        Intrinsics.checkNotNullParameter(dnsServers, "dnsServers");
        Intrinsics.checkNotNullParameter(serverAddress, "serverAddress");
        Intrinsics.checkNotNullParameter(ipFilterInclusiveRules, "ipFilterInclusiveRules");
        Intrinsics.checkNotNullParameter(ipFilterExclusiveRules, "ipFilterExclusiveRules");
        Intrinsics.checkNotNullParameter(routingMode, "routingMode");
        this.localIP = localIP;
        this.prefixLength = prefixLength;
        this.mtu = mtu;
        this.routes = routes;
        this.dnsServers = dnsServers;
        this.excludedRoutes = excludedRoutes;
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        this.ipFilterInclusiveRules = ipFilterInclusiveRules;
        this.ipFilterExclusiveRules = ipFilterExclusiveRules;
        this.routingMode = routingMode;
    }

    public final List getDnsServers() {
        return this.dnsServers;
    }

    /**
     * Only localIP, serverAddress, serverPort, prefixLength, mtu and the DNS entries are checked;
     * the route lists, filter lists and routingMode are not inspected here.
     */
    public final boolean isValid() {
        try {
            if (!ConfigurationInvalidCreator.validator.matches(this.localIP)) {
                return false;
            }
            // An empty or whitespace-only server address fails; any other text passes, since it is
            // not run through the validator.
            if (kotlin.text.StringsKt.isBlank(this.serverAddress)) {
                return false;
            }
            int port = this.serverPort;
            // Ports 1 through 65535 pass; 0 and 65536 fail.
            if (1 <= port && port < 65536) {
                int prefix = this.prefixLength;
                // The tunnel prefix must be 1 through 32, so 0, which RouteInfo accepts, fails
                // here.
                if (1 <= prefix && prefix < 33) {
                    int mtu = this.mtu;
                    // MTU must lie in 576 through 9000 inclusive: 1500 passes, 575 and 9001 fail.
                    if (!(576 <= mtu && mtu < 9001)) return false;
                    List list = this.dnsServers;
                    // An empty DNS list passes; otherwise every entry must match the validator,
                    // and the first mismatch returns false.
                    if (list != null && !list.isEmpty()) {
                        Iterator it = list.iterator();
                        while (it.hasNext()) {
                            if (!ConfigurationInvalidCreator.validator.matches((String) it.next())) {
                                return false;
                            }
                        }
                    }
                    return true;
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public final String summarize() {
        String excludedText;
        List list = this.routes;
        boolean isEmpty = list.isEmpty();
        // An empty route list is printed as the default route text instead of an empty pair of
        // brackets.
        String routesText = "default(0.0.0.0/0)";
        if (!isEmpty) {
            routesText = kotlin.collections.CollectionsKt.joinToString(list, ", ", "", "", -1, "...", new FunctionDispatcher(0));
        }
        List excluded = this.excludedRoutes;
        // excludedRoutes is dereferenced here without a null check, relying on the constructor's
        // non-null rule.
        if (excluded.isEmpty()) {
            excludedText = "none";
        } else {
            excludedText = kotlin.collections.CollectionsKt.joinToString(excluded, ", ", "", "", -1, "...", new FunctionDispatcher(1));
        }
        // The filter lists are reported only by size, which keeps the line short however many
        // rules there are.
        int inclusiveCount = this.ipFilterInclusiveRules.size();
        int exclusiveCount = this.ipFilterExclusiveRules.size();
        StringBuilder sb = new StringBuilder("localIP=");
        sb.append(this.localIP);
        sb.append("/");
        sb.append(this.prefixLength);
        sb.append(", ");
        sb.append("mtu=");
        sb.append(this.mtu);
        sb.append(", ");
        sb.append("server=");
        sb.append(this.serverAddress);
        sb.append(":");
        sb.append(this.serverPort);
        sb.append(", ");
        sb.append("dns=[");
        // DNS entries are joined with "," and no space, unlike the route lists, and each entry is
        // printed through its own toString.
        sb.append(kotlin.collections.CollectionsKt.joinToString(this.dnsServers, ",", "", "", -1, "...", null));
        sb.append("], ");
        sb.append("routes=[");
        sb.append(routesText);
        sb.append("], ");
        sb.append("excluded=[");
        sb.append(excludedText);
        sb.append("], ");
        sb.append("ipfilter_inclusive_count=");
        sb.append(inclusiveCount);
        sb.append(", ");
        sb.append("ipfilter_exclusive_count=");
        sb.append(exclusiveCount);
        // routingMode is left out of the summary, so two configs that differ only in routing mode
        // summarize identically.
        return "VPNConfig(" + sb + ")";
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    public final boolean equals(Object obj) {
        // All eleven fields are compared; lists compare element by element through their own
        // equals, and routingMode by reference.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VpnConfig)) {
            return false;
        }
        VpnConfig vpnConfig = (VpnConfig) obj;
        if (!Intrinsics.areEqual(this.localIP, vpnConfig.localIP)) {
            return false;
        }
        if (this.prefixLength != vpnConfig.prefixLength) {
            return false;
        }
        if (this.mtu != vpnConfig.mtu) {
            return false;
        }
        if (!Intrinsics.areEqual(this.routes, vpnConfig.routes)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.dnsServers, vpnConfig.dnsServers)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.excludedRoutes, vpnConfig.excludedRoutes)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.serverAddress, vpnConfig.serverAddress)) {
            return false;
        }
        if (this.serverPort != vpnConfig.serverPort) {
            return false;
        }
        if (!Intrinsics.areEqual(this.ipFilterInclusiveRules, vpnConfig.ipFilterInclusiveRules)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.ipFilterExclusiveRules, vpnConfig.ipFilterExclusiveRules)) {
            return false;
        }
        if (this.routingMode != vpnConfig.routingMode) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // 31-multiplier chain over all eleven fields in declaration order, matching the fields
        // that equals compares.
        int result = this.localIP.hashCode() * 31;
        result = (result + this.prefixLength) * 31;
        result = (result + this.mtu) * 31;
        result = (this.routes.hashCode() + result) * 31;
        result = (this.dnsServers.hashCode() + result) * 31;
        result = (this.excludedRoutes.hashCode() + result) * 31;
        result = (result + this.serverAddress.hashCode()) * 31;
        result = (result + this.serverPort) * 31;
        result = (this.ipFilterInclusiveRules.hashCode() + result) * 31;
        result = (this.ipFilterExclusiveRules.hashCode() + result) * 31;
        return this.routingMode.hashCode() + result;
    }

    public final String toString() {
        return "VPNConfig(localIP=" + this.localIP + ", prefixLength=" + this.prefixLength + ", mtu=" + this.mtu + ", routes=" + this.routes + ", dnsServers=" + this.dnsServers + ", excludedRoutes=" + this.excludedRoutes + ", serverAddress=" + this.serverAddress + ", serverPort=" + this.serverPort + ", ipFilterInclusiveRules=" + this.ipFilterInclusiveRules + ", ipFilterExclusiveRules=" + this.ipFilterExclusiveRules + ", routingMode=" + this.routingMode + ")";
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "dest");
        parcel.writeString(this.localIP);
        parcel.writeInt(this.prefixLength);
        parcel.writeInt(this.mtu);
        List list = this.routes;
        // The count goes first so the reader knows how many RouteInfo records follow; an element
        // that is not a RouteInfo throws ClassCastException part-way through the write.
        parcel.writeInt(list.size());
        Iterator it = list.iterator();
        while (it.hasNext()) {
            ((RouteInfo) it.next()).writeToParcel(parcel, i);
        }
        parcel.writeStringList(this.dnsServers);
        List excluded = this.excludedRoutes;
        // Excluded routes use the same count-then-records layout as routes, placed after the DNS
        // list.
        parcel.writeInt(excluded.size());
        Iterator excludedIterator = excluded.iterator();
        while (excludedIterator.hasNext()) {
            ((RouteInfo) excludedIterator.next()).writeToParcel(parcel, i);
        }
        parcel.writeString(this.serverAddress);
        parcel.writeInt(this.serverPort);
        parcel.writeStringList(this.ipFilterInclusiveRules);
        parcel.writeStringList(this.ipFilterExclusiveRules);
        // The routing mode is stored by name, so renaming a constant changes what is written, and
        // the reader must map the name back to a constant.
        parcel.writeString(this.routingMode.name());
    }
}
