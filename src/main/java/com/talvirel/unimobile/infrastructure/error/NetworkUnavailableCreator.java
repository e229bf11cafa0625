/*
 * Rebuilds VPNServiceError.NetworkUnavailable objects from a Parcel for Android's Parcelable
 * mechanism.
 */
package com.talvirel.unimobile.infrastructure.error;

import android.os.Parcel;
import android.os.Parcelable;

import errorcode.VpnErrorCode;
import kotlin.jvm.internal.Intrinsics;

/**
 * Parcelable creator for VPNServiceError.NetworkUnavailable
 */
public final class NetworkUnavailableCreator implements Parcelable.Creator<VPNServiceError.NetworkUnavailable> {
    @Override
    public final VPNServiceError.NetworkUnavailable createFromParcel(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // Reads two strings, then an int read as a boolean where any non-zero value is true, then
        // a VpnErrorCode name; the order must match the write side, and valueOf throws on an
        // unknown name.
        return new VPNServiceError.NetworkUnavailable(parcel.readString(), parcel.readString(), parcel.readInt() != 0,
                VpnErrorCode.valueOf(parcel.readString()));
    }

    @Override
    public final VPNServiceError.NetworkUnavailable[] newArray(int i) {
        return new VPNServiceError.NetworkUnavailable[i];
    }
}
