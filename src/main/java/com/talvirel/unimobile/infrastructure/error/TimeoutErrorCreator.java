/*
 * Rebuilds a TimeoutError from a parcel holding two strings, two longs and an error-code name;
 * newArray supplies typed arrays.
 */
package com.talvirel.unimobile.infrastructure.error;

import android.os.Parcel;
import android.os.Parcelable;

import errorcode.VpnErrorCode;
import kotlin.jvm.internal.Intrinsics;

/**
 * Parcelable creator for VPNServiceError.TimeoutError
 */
public final class TimeoutErrorCreator implements Parcelable.Creator<VPNServiceError.TimeoutError> {
    @Override
    public final VPNServiceError.TimeoutError createFromParcel(Parcel parcel) {
        // Throws when parcel is null, before any field is read.
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // Read in write order: string, string, long, long, code name.
        return new VPNServiceError.TimeoutError(parcel.readString(), parcel.readString(), parcel.readLong(),
                parcel.readLong(), VpnErrorCode.valueOf(parcel.readString()));
    }

    /**
     * Returns a new array of i null entries; a negative i throws NegativeArraySizeException.
     */
    @Override
    public final VPNServiceError.TimeoutError[] newArray(int i) {
        return new VPNServiceError.TimeoutError[i];
    }
}
