/*
 * Rebuilds VPNServiceError.AuthenticationFailed objects from a Parcel for Android's Parcelable
 * mechanism.
 */
package com.talvirel.unimobile.infrastructure.error;

import android.os.Parcel;
import android.os.Parcelable;

import errorcode.VpnErrorCode;
import kotlin.jvm.internal.Intrinsics;

/**
 * Parcelable creator for VPNServiceError.AuthenticationFailed
 */
public final class AuthenticationFailedCreator implements Parcelable.Creator<VPNServiceError.AuthenticationFailed> {
    @Override
    public final VPNServiceError.AuthenticationFailed createFromParcel(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // A Parcel carries no field names, so reads must follow the write order: two strings, an
        // int read as a boolean (any non-zero value is true), a string, then an enum name that
        // valueOf rejects with an exception if it matches no VpnErrorCode constant.
        return new VPNServiceError.AuthenticationFailed(parcel.readString(), parcel.readString(), parcel.readInt() != 0,
                parcel.readString(), VpnErrorCode.valueOf(parcel.readString()));
    }

    @Override
    public final VPNServiceError.AuthenticationFailed[] newArray(int i) {
        return new VPNServiceError.AuthenticationFailed[i];
    }
}
