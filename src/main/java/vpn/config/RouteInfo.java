/*
 * Holds one route as a destination, a prefix length, an optional gateway and an optional metric,
 * and can travel inside Android Parcels. isValid checks both addresses against
 * ConfigurationInvalidCreator.validator and the prefix range, toCidr renders destination/prefix,
 * and equals and hashCode cover all four fields.
 */
package vpn.config;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

import parcel.ConnectAttempt;

public final class RouteInfo implements Parcelable {
    /**
     * Reading from a Parcel is handed to ConnectAttempt, which must read fields in the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<RouteInfo> CREATOR = new ConnectAttempt(8);
    public final String destination;
    public final int prefixLength;
    public final String gateway;
    /**
     * Nullable, unlike prefixLength; writeToParcel adds a presence flag so null and 0 stay apart.
     */
    public final Integer metric;

    public RouteInfo(String destination, int prefixLength, String gateway, Integer metric) {
        Intrinsics.checkNotNullParameter(destination, "destination");
        this.destination = destination;
        this.prefixLength = prefixLength;
        this.gateway = gateway;
        this.metric = metric;
    }

    public final boolean isValid() {
        try {
            if (!ConfigurationInvalidCreator.validator.matches(this.destination)) {
                return false;
            }
            int i = this.prefixLength;
            // Prefix lengths 0 through 32 pass and 33 fails; 0 is accepted here, while
            // VpnConfig.isValid needs at least 1 for its own prefix.
            if (i >= 0 && i < 33) {
                String str = this.gateway;
                // A null gateway is allowed; only a gateway that is present must match the
                // validator.
                if (str != null && !ConfigurationInvalidCreator.validator.matches(str)) {
                    return false;
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public final String toCidr() {
        // The destination text is used as stored, with no validation; isValid must be checked
        // separately when well-formed output matters.
        return this.destination + "/" + this.prefixLength;
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RouteInfo)) {
            return false;
        }
        RouteInfo routeInfo = (RouteInfo) obj;
        if (!Intrinsics.areEqual(this.destination, routeInfo.destination)) {
            return false;
        }
        if (this.prefixLength != routeInfo.prefixLength) {
            return false;
        }
        if (!Intrinsics.areEqual(this.gateway, routeInfo.gateway)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.metric, routeInfo.metric)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Standard 31-multiplier chain over all four fields; a null gateway or metric adds 0, so
        // it stays consistent with equals.
        int result = (this.destination.hashCode() * 31 + this.prefixLength) * 31;
        String str = this.gateway;
        int hashCode = (result + (str == null ? 0 : str.hashCode())) * 31;
        Integer num = this.metric;
        return hashCode + (num != null ? num.hashCode() : 0);
    }

    public final String toString() {
        return "RouteInfo(destination=" + this.destination + ", prefixLength=" + this.prefixLength + ", gateway=" + this.gateway + ", metric=" + this.metric + ")";
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "dest");
        parcel.writeString(this.destination);
        parcel.writeInt(this.prefixLength);
        // writeString also takes a null gateway, so no flag is needed for it.
        parcel.writeString(this.gateway);
        Integer num = this.metric;
        // A 0 marker means no metric, while 1 is followed by the value; a metric of 0 is written
        // as 1 then 0.
        if (num == null) {
            parcel.writeInt(0);
            return;
        }
        parcel.writeInt(1);
        parcel.writeInt(num.intValue());
    }
}
