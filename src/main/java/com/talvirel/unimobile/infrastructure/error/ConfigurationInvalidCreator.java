/*
 * Rebuilds VPNServiceError.ConfigurationInvalid objects from a Parcel for Android's Parcelable
 * mechanism.
 */
package com.talvirel.unimobile.infrastructure.error;

import android.os.Parcel;
import android.os.Parcelable;

import errorcode.VpnErrorCode;
import kotlin.jvm.internal.Intrinsics;

/**
 * Parcelable creator for VPNServiceError.ConfigurationInvalid
 */
public final class ConfigurationInvalidCreator implements Parcelable.Creator<VPNServiceError.ConfigurationInvalid> {
    @Override
    public final VPNServiceError.ConfigurationInvalid createFromParcel(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // Reads three strings and then a VpnErrorCode name, in the order they were written,
        // because a Parcel keeps no field names; valueOf throws if the name matches no constant.
        return new VPNServiceError.ConfigurationInvalid(parcel.readString(), parcel.readString(), parcel.readString(),
                VpnErrorCode.valueOf(parcel.readString()));
    }

    @Override
    public final VPNServiceError.ConfigurationInvalid[] newArray(int i) {
        return new VPNServiceError.ConfigurationInvalid[i];
    }
}
