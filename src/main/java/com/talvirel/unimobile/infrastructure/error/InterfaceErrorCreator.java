/*
 * Rebuilds VPNServiceError.InterfaceError objects from a Parcel for Android's Parcelable
 * mechanism.
 */
package com.talvirel.unimobile.infrastructure.error;

import android.os.Parcel;
import android.os.Parcelable;

import errorcode.VpnErrorCode;
import kotlin.jvm.internal.Intrinsics;

/**
 * Parcelable creator for VPNServiceError.InterfaceError
 */
public final class InterfaceErrorCreator implements Parcelable.Creator<VPNServiceError.InterfaceError> {
    @Override
    public final VPNServiceError.InterfaceError createFromParcel(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // Reads three strings and then a VpnErrorCode name, in the order written, because a Parcel
        // keeps no field names; valueOf throws if the name matches no constant.
        return new VPNServiceError.InterfaceError(parcel.readString(), parcel.readString(), parcel.readString(),
                VpnErrorCode.valueOf(parcel.readString()));
    }

    @Override
    public final VPNServiceError.InterfaceError[] newArray(int i) {
        return new VPNServiceError.InterfaceError[i];
    }
}
