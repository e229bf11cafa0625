package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import vpn.config.RouteInfo;

/**
 * Parcelable creator shared by the vpn.config value types, picked by opcode: 8 reads a RouteInfo.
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
        Integer metric = parcel.readInt() == 0 ? null : Integer.valueOf(parcel.readInt());
        return new RouteInfo(destination, prefixLength, gateway, metric);
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        switch (this.opcode) {
            case 8:
                return readRoute(parcel);
            default:
                throw new IllegalStateException("No parcel layout for opcode " + this.opcode);
        }
    }

    @Override
    public final Object[] newArray(int size) {
        switch (this.opcode) {
            case 8:
                return new RouteInfo[size];
            default:
                throw new IllegalStateException("No parcel layout for opcode " + this.opcode);
        }
    }
}
