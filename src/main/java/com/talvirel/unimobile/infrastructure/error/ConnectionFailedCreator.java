/*
 * Rebuilds VPNServiceError.ConnectionFailed objects from a Parcel for Android's Parcelable
 * mechanism.
 */
package com.talvirel.unimobile.infrastructure.error;

import android.os.Parcel;
import android.os.Parcelable;

import errorcode.VpnErrorCode;
import kotlin.jvm.internal.Intrinsics;

/**
 * Parcelable creator for VPNServiceError.ConnectionFailed
 */
public final class ConnectionFailedCreator implements Parcelable.Creator<VPNServiceError.ConnectionFailed> {
    @Override
    public final VPNServiceError.ConnectionFailed createFromParcel(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // Two strings, an int, a string and then a VpnErrorCode name are read in write order,
        // because a Parcel keeps no field names; valueOf throws if the name matches no constant.
        return new VPNServiceError.ConnectionFailed(parcel.readString(), parcel.readString(), parcel.readInt(),
                parcel.readString(), VpnErrorCode.valueOf(parcel.readString()));
    }

    @Override
    public final VPNServiceError.ConnectionFailed[] newArray(int i) {
        return new VPNServiceError.ConnectionFailed[i];
    }
}
