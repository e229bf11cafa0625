/*
 * Rebuilds a PermissionDenied error from a parcel; newArray supplies the typed array that
 * Parcelable.Creator asks for.
 */
package com.talvirel.unimobile.infrastructure.error;

import android.os.Parcel;
import android.os.Parcelable;

import errorcode.VpnErrorCode;
import kotlin.jvm.internal.Intrinsics;

/**
 * Parcelable creator for VPNServiceError.PermissionDenied
 */
public final class PermissionDeniedCreator implements Parcelable.Creator<VPNServiceError.PermissionDenied> {
    @Override
    public final VPNServiceError.PermissionDenied createFromParcel(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // Java evaluates these arguments left to right, so the fields are read in constructor
        // order; any nonzero int becomes true, and valueOf throws on an unknown code name.
        return new VPNServiceError.PermissionDenied(parcel.readString(), parcel.readString(), parcel.readInt() != 0,
                VpnErrorCode.valueOf(parcel.readString()));
    }

    @Override
    public final VPNServiceError.PermissionDenied[] newArray(int i) {
        return new VPNServiceError.PermissionDenied[i];
    }
}
