/*
 * Collects VPN settings, checks each one as it is set, and turns them into a VpnConfig. Setters
 * clear and replace their list, and they log and drop invalid entries instead of throwing. setMtu
 * is the exception and throws. Exclusions come from server addresses and from the device's local
 * subnet. The subnet is skipped when a tunnel DNS server lies inside it, so DNS must be set first
 * for that check to see it. build snapshots every list into the config and reports failure as a
 * kotlin.Result failure value, not as an exception.
 */
package app.vpn;

import android.content.Context;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import app.net.IpAddressUtils;
import kotlin.ranges.IntRange;
import kotlin.ResultKt;
import kotlin.text.StringsKt;
import app.typeface.TypefaceUtils;
import kotlin.jvm.internal.Intrinsics;
import vpn.config.RouteInfo;
import vpn.config.RoutingMode;
import vpn.config.VpnConfig;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public final class VpnConfigBuilder
{
	/**
	 * Public mutable lists that build copies. Changes made after build do not reach a config that
	 * was already returned.
	 */
	public ArrayList<String> dnsServers;
	public ArrayList<RouteInfo> includedRoutes;
	public ArrayList<RouteInfo> excludedRoutes;
	public ArrayList<String> ipFilterInclusive;
	public ArrayList<String> ipFilterExclusive;
	public String localAddress;
	/**
	 * Zero until setMtu is called, and build passes it through unchecked apart from
	 * VpnConfig.isValid.
	 */
	public int mtu;
	public String serverAddress;
	public int serverPort;
	public RoutingMode routingMode;

	/** Starts with empty lists and routing mode ALL; MTU, addresses and port are set by the caller. */
	public VpnConfigBuilder() {
		this.dnsServers = new ArrayList<>();
		this.includedRoutes = new ArrayList<>();
		this.excludedRoutes = new ArrayList<>();
		this.ipFilterInclusive = new ArrayList<>();
		this.ipFilterExclusive = new ArrayList<>();
		this.routingMode = RoutingMode.ALL;
	}

	/**
	 * Parses a dotted IPv4 address into its 32-bit value, or returns null if it is not valid.
	 */
	public static final Integer parseIpv4(final String s) {
		// Splitting on "." with no limit means "1.2.3" or "1.2.3.4.5" gives the wrong part count
		// and returns null.
		final List<String> parts = StringsKt.split(s, new String[] { "." }, false, 0);
		if (parts.size() == 4) {
			int value = 0;
			for (final String part : parts) {
				final Integer octet = StringsKt.toIntOrNull(part);
				if (octet != null) {
					final int intValue = octet;
					if (intValue >= 0 && intValue < 256) {
						value = value << 8 | intValue;
						continue;
					}
				}
				return null;
			}
			return value;
		}
		return null;
	}
	
	public final void setMtu(final int mtu) {
        // Accepts 576 through 9000 inclusive, so 9001 throws and the previous MTU is kept.
        if (576 > mtu || mtu >= 9001) {
        	throw new IllegalArgumentException(("MTU must be between 576 and 9000, got: " + mtu).toString());
        }
        this.mtu = mtu;
        TypefaceUtils.logInfo(this, "Set MTU: " + mtu);
    }
	
	public final void setRoutingMode(final RoutingMode routingMode) {
        this.routingMode = routingMode;
        TypefaceUtils.logInfo(this, "Set routing mode: ".concat(routingMode.getValue()));
    }
	
	public final void setDnsServers(final List<String> list) {
		Intrinsics.checkNotNullParameter(list, "servers");
        // Replaces the old list. Invalid entries are logged and skipped, so the list can end up
        // empty.
        this.dnsServers.clear();
        for (final String s : list) {
            if (IpAddressUtils.isValidIpv4(s)) {
                this.dnsServers.add(s);
                TypefaceUtils.logInfo(this, "Added DNS server: " + s);
            }
            else {
                TypefaceUtils.logError(this, "Invalid DNS server ignored: " + s, null);
            }
        }
    }
	
	public final void setIpFilterInclusive(final List<String> list) {
		Intrinsics.checkNotNullParameter(list, "rules");
        this.ipFilterInclusive.clear();
        for (final String s : list) {
            if (isValidCidr(s)) {
                this.ipFilterInclusive.add(s);
            }
            else {
                TypefaceUtils.logError(this, "Invalid IP filter inclusive rule ignored: " + s, null);
            }
        }
    }
	
	public final void setIpFilterExclusive(final List<String> list) {
		Intrinsics.checkNotNullParameter(list, "rules");
        // Same replacement and validation as the inclusive list.
        this.ipFilterExclusive.clear();
        for (final String s : list) {
            if (isValidCidr(s)) {
                this.ipFilterExclusive.add(s);
            }
            else {
                TypefaceUtils.logError(this, "Invalid IP filter exclusive rule ignored: " + s, null);
            }
        }
    }
	
	public final void addServerExclusions(final ArrayList<String> list) {
        // Each IPv4 server is excluded as a single-host /32 route to the address getByName gives,
        // also for a hostname.
        for (final String s : list) {
            try {
                // A hostname triggers a blocking name lookup, and a failed lookup throws into the
                // catch below.
                final InetAddress byName = InetAddress.getByName(s);
                if (byName instanceof Inet4Address) {
                    // A /32 route to the resolved address keeps traffic to that one server host
                    // off the tunnel.
                    final RouteInfo routeInfo = new RouteInfo(byName.getHostAddress(), 32, null, null);
                    this.excludedRoutes.add(routeInfo);
                    TypefaceUtils.logInfo(this, "Added server IP exclusion: " + s);
                }
                else {
                    TypefaceUtils.logError(this, "Skipping non-IPv4 server address: " + s, null);
                }
            }
            catch (Exception ex) {
                TypefaceUtils.logError(this, "Invalid server IP address ignored: " + s + " - " + ex.getMessage(), null);
            }
        }
        // The count is the input size, so it includes entries that were skipped.
        TypefaceUtils.logDebugWithMetadata(this, "Added server IP exclusions", MapsKt.mapOf(new Pair("count", list.size())));
    }
	
	public final void addRoute(final int prefixLength, final String destination) {
		Intrinsics.checkNotNullParameter(destination, "destination");
        final RouteInfo routeInfo = new RouteInfo(destination, prefixLength, null, null);
        // Validity is up to RouteInfo.isValid. Rejected routes are only logged.
        if (routeInfo.isValid()) {
            this.includedRoutes.add(routeInfo);
            TypefaceUtils.logInfo(this, "Added route: " + routeInfo.toCidr());
        }
        else {
            TypefaceUtils.logError(this, "Invalid route ignored: " + destination + "/" + prefixLength, null);
        }
    }
	
	/**
     * Excludes the device's current local subnet from the VPN routes, unless
     * one of the tunnel DNS servers lies inside that subnet. Does nothing if
     * the subnet is already excluded.
     *
     * @param context The Android context used to query network state.
     */
    public final void excludeLocalSubnet(final Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        try {
            final Pair<String, Integer> subnet = IpAddressUtils.instance.getLocalSubnet(context);
            if (subnet == null) {
                TypefaceUtils.logError(this, "Could not determine local subnet for exclusion", null);
                return;
            }

            final String networkAddress = subnet.getFirst();
            final int prefixLength = subnet.getSecond();

            final ArrayList<String> dnsList = this.dnsServers;
            final List<String> collisions = new ArrayList<>();
            for (final String dns : dnsList) {
                // Prefixes outside 0 to 32 skip the collision check entirely, so no DNS server is
                // counted as a collision.
                if (prefixLength >= 0 && prefixLength < 33) {
                    final Integer dnsInt = parseIpv4(dns);
                    if (dnsInt != null) {
                        final Integer networkInt = parseIpv4(networkAddress);
                        if (networkInt != null) {
                            // For /24, -1 << 8 gives 0xFFFFFF00. Java takes shift distances mod
                            // 32, so /0 would shift by 0 and leave -1, which the next step
                            // overrides with 0.
                            int mask = -1 << 32 - prefixLength;
                            if (prefixLength == 0) {
                                mask = 0;
                            }
                            if ((dnsInt & mask) == (networkInt & mask)) {
                                collisions.add(dns);
                            }
                        }
                    }
                }
            }
            // Excluding a subnet that holds a tunnel DNS server would send DNS queries outside the
            // tunnel, so the whole exclusion is skipped.
            if (!collisions.isEmpty()) {
                TypefaceUtils.logErrorWithMetadata(this, "Skipping local subnet exclusion: it would swallow the tunnel DNS", MapsKt.mapOf(
                    new Pair<String, String>("subnet_cidr", networkAddress + "/" + prefixLength), 
                    new Pair<String, String>("tunnel_dns", CollectionsKt.joinToString(collisions, ",", "", "", -1, "...", null))
                ), null);
                return;
            }
            final RouteInfo localSubnetRoute = new RouteInfo(networkAddress, prefixLength, null, null);

            final ArrayList<RouteInfo> excluded = this.excludedRoutes;
            // With no existing exclusions there is nothing to duplicate, so the route is added
            // straight away.
            if (excluded == null || excluded.isEmpty()) {
                excluded.add(localSubnetRoute);
                TypefaceUtils.logDebugWithMetadata(this, "Added dynamic local subnet exclusion", MapsKt.mapOf(new Pair("network_address", networkAddress), new Pair("prefix_length", prefixLength), new Pair("subnet_cidr", localSubnetRoute.toCidr())));
            }
            else {
                for (final RouteInfo existing : excluded) {
                    // Duplicates are found by an exact destination string plus prefix, so the same
                    // network written differently is not caught.
                    if (Intrinsics.areEqual(existing.destination, networkAddress) && existing.prefixLength == prefixLength) {
                        TypefaceUtils.logInfoWithMetadata(this, "Local subnet already excluded", MapsKt.mapOf(new Pair("subnet_cidr", localSubnetRoute.toCidr())));
                        return;
                    }
                }
                excluded.add(localSubnetRoute);
                TypefaceUtils.logDebugWithMetadata(this, "Added dynamic local subnet exclusion", MapsKt.mapOf(new Pair("network_address", networkAddress), new Pair("prefix_length", prefixLength), new Pair("subnet_cidr", localSubnetRoute.toCidr())));
            }
        }
        catch (Exception exception) {
            // Any failure is logged as a warning, and the builder is left as it was before the
            // call.
            final String s = exception.getMessage();
            TypefaceUtils.logWarningWithMetadata(this, "Failed to add dynamic local subnet exclusion", MapsKt.mapOf(new Pair("error", s == null ? "unknown" : s)), null);
        }
    }

    /**
     * Returns either a VpnConfig or a kotlin.Result failure value, so callers must check which one they
     * received.
     */
    public final Object build() {
        try {
            // An empty or null server address fails before any config is built.
            if (this.serverAddress == null || this.serverAddress.isEmpty()) {
                return ResultKt.createFailure(new IllegalArgumentException("Server address is required"));
            }
            // ALL mode with no explicit routes falls back to the factory's default routes. Other
            // modes use the included routes as given, even when that list is empty.
            final List<RouteInfo> list = this.routingMode == RoutingMode.ALL && this.includedRoutes.isEmpty()
                ? VpnConfigFactory.defaultRoutes
                : CollectionsKt.toList(this.includedRoutes);
            // The local address always gets prefix length 32. toList copies each list, so the
            // config does not share the builder's lists.
            VpnConfig config = new VpnConfig(
                this.localAddress,
                32,
                this.mtu,
                list,
                CollectionsKt.toList(this.dnsServers),
                CollectionsKt.toList(this.excludedRoutes),
                this.serverAddress,
                this.serverPort,
                CollectionsKt.toList(this.ipFilterInclusive),
                CollectionsKt.toList(this.ipFilterExclusive),
                this.routingMode
            );
            // Structural validation is left to VpnConfig.isValid, and a rejection becomes a
            // failure value, not an exception.
            if (!config.isValid()) {
                return ResultKt.createFailure(new IllegalArgumentException("Invalid VPN configuration"));
            }
            TypefaceUtils.logDebugWithMetadata(this, "VPN configuration created successfully", MapsKt.mapOf(
                new Pair<String, String>("local_ip", this.localAddress),
                new Pair<String, Integer>("prefix_length", 32),
                new Pair<String, Integer>("mtu", this.mtu),
                new Pair<String, String>("server_address", this.serverAddress),
                new Pair<String, Integer>("server_port", this.serverPort),
                new Pair<String, String>("routing_mode", this.routingMode.getValue()),
                new Pair<String, String>("dns_servers", CollectionsKt.joinToString(this.dnsServers, ",", "", "", -1, "...", null)),
                new Pair<String, Integer>("included_routes_count", list.size()),
                new Pair<String, Integer>("excluded_routes_count", this.excludedRoutes.size())
            ));
            TypefaceUtils.logDebug(this, "Built VPN configuration: " + config.summarize());
            return config;
        }
        catch (Exception ex) {
            TypefaceUtils.logWarning(this, "Failed to build VPN configuration: " + ex.getMessage(), ex);
            // Unexpected exceptions are logged and returned as a failure value, so build itself
            // does not throw them.
            return ResultKt.createFailure(ex);
        }
    }

    /**
     * Checks that a rule has the form "address/prefix" with a valid IPv4 address and a prefix of 0 to 32.
     */
    public static boolean isValidCidr(final String s) {
        try {
            // "a/b/c" splits into three parts and fails the size check.
            final List<String> split = StringsKt.split(s, new String[] { "/" }, false, 0);
            if (split.size() == 2) {
                final String address = split.get(0);
                final Integer prefix = StringsKt.toIntOrNull(split.get(1));
                if (prefix != null) {
                    // The range is inclusive, so /0 and /32 are both accepted and /33 is rejected.
                    final IntRange intRange = new IntRange(0, 32);
                    final int intValue = prefix;
                    boolean b = false;
                    if (intValue >= 0 && intValue <= intRange.getLast()) {
                        b = true;
                    }
                    if (b) {
                        return IpAddressUtils.isValidIpv4(address);
                    }
                }
            }
        }
        catch (final Exception ex) {}
        // Reached for a wrong part count, a non-numeric or out-of-range prefix, or any exception.
        return false;
    }
}
