/*
 * Parcelable.Creator that rebuilds vpn.config values from a Parcel. The opcode, fixed at
 * construction, chooses both the layout createFromParcel reads and the array type newArray
 * allocates. Parcels carry no field names, so every read must follow the writer's order exactly;
 * one field out of place shifts every later read. readRoute and readRoutes are static so the
 * VpnConfig layout can reuse them for its two route lists.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import vpn.config.RouteInfo;
import vpn.config.RoutingMode;
import vpn.config.VpnConfig;

/**
 * Parcelable creator shared by the vpn.config value types, picked by opcode: 8 reads a RouteInfo,
 * 9 a VpnConfig.
 * Each case reads the fields in the order the type's writeToParcel writes them.
 */
public final class ConnectAttempt implements Parcelable.Creator {
    public final int opcode;

    public ConnectAttempt(int opcode) {
        this.opcode = opcode;
    }

    /** RouteInfo layout: destination, prefix length, gateway, metric flag, [metric]. */
    public static RouteInfo readRoute(Parcel parcel) {
        String destination = parcel.readString();
        int prefixLength = parcel.readInt();
        String gateway = parcel.readString();
        // A flag of 0 means no metric and nothing more is read. Any other flag means a second int
        // follows: ints 1 then 1500 give metric 1500.
        Integer metric = parcel.readInt() == 0 ? null : Integer.valueOf(parcel.readInt());
        return new RouteInfo(destination, prefixLength, gateway, metric);
    }

    /** A count, then that many RouteInfo layouts. */
    public static ArrayList<RouteInfo> readRoutes(Parcel parcel) {
        int count = parcel.readInt();
        // The count is also the initial capacity; a count of 0 reads nothing further and yields an
        // empty list.
        ArrayList<RouteInfo> routes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            routes.add(readRoute(parcel));
        }
        return routes;
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        switch (this.opcode) {
            case 8:
                return readRoute(parcel);
            case 9: {
                String localIP = parcel.readString();
                int prefixLength = parcel.readInt();
                int mtu = parcel.readInt();
                ArrayList<RouteInfo> routes = readRoutes(parcel);
                // createStringArrayList returns null when the writer wrote a null list, so
                // dnsServers, inclusive and exclusive can be null.
                ArrayList<String> dnsServers = parcel.createStringArrayList();
                ArrayList<RouteInfo> excludedRoutes = readRoutes(parcel);
                String serverAddress = parcel.readString();
                int serverPort = parcel.readInt();
                ArrayList<String> inclusive = parcel.createStringArrayList();
                ArrayList<String> exclusive = parcel.createStringArrayList();
                // The routing mode is read last, by name; a name that RoutingMode lacks makes
                // valueOf throw IllegalArgumentException.
                return new VpnConfig(localIP, prefixLength, mtu, routes, dnsServers, excludedRoutes, serverAddress, serverPort,
                        inclusive, exclusive, RoutingMode.valueOf(parcel.readString()));
            }
            default:
                // An unsupported opcode fails only when a parcel is read, not when the creator is
                // constructed.
                throw new IllegalStateException("No parcel layout for opcode " + this.opcode);
        }
    }

    @Override
    public final Object[] newArray(int size) {
        switch (this.opcode) {
            case 8:
                return new RouteInfo[size];
            case 9:
                // Uses the same opcode mapping as createFromParcel, so arrays match the objects
                // that were read.
                return new VpnConfig[size];
            default:
                throw new IllegalStateException("No parcel layout for opcode " + this.opcode);
        }
    }
}
