/*
 * Rebuilds a ServerUnavailable error from a parcel of two strings, an int flag and an error-code
 * name; newArray supplies typed arrays.
 */
package com.talvirel.unimobile.infrastructure.error;

import android.os.Parcel;
import android.os.Parcelable;

import errorcode.VpnErrorCode;
import kotlin.jvm.internal.Intrinsics;

/**
 * Parcelable creator for VPNServiceError.ServerUnavailable
 */
public final class ServerUnavailableCreator implements Parcelable.Creator<VPNServiceError.ServerUnavailable> {
    @Override
    public final VPNServiceError.ServerUnavailable createFromParcel(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // Arguments are read left to right; any nonzero int, such as 1 or -1, becomes true, and an
        // unknown code name makes valueOf throw.
        return new VPNServiceError.ServerUnavailable(parcel.readString(), parcel.readString(), parcel.readInt() != 0,
                VpnErrorCode.valueOf(parcel.readString()));
    }

    @Override
    public final VPNServiceError.ServerUnavailable[] newArray(int i) {
        return new VPNServiceError.ServerUnavailable[i];
    }
}
