/*
 * Rebuilds a ProtocolError from a parcel of three strings followed by an error-code name; newArray
 * supplies typed arrays.
 */
package com.talvirel.unimobile.infrastructure.error;

import android.os.Parcel;
import android.os.Parcelable;

import errorcode.VpnErrorCode;
import kotlin.jvm.internal.Intrinsics;

/**
 * Parcelable creator for VPNServiceError.ProtocolError
 */
public final class ProtocolErrorCreator implements Parcelable.Creator<VPNServiceError.ProtocolError> {
    @Override
    public final VPNServiceError.ProtocolError createFromParcel(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // The reads run left to right in argument order; the last string must exactly match a
        // VpnErrorCode constant name, or valueOf throws.
        return new VPNServiceError.ProtocolError(parcel.readString(), parcel.readString(), parcel.readString(),
                VpnErrorCode.valueOf(parcel.readString()));
    }

    @Override
    public final VPNServiceError.ProtocolError[] newArray(int i) {
        return new VPNServiceError.ProtocolError[i];
    }
}
