package com.talvirel.unimobile.infrastructure.error;

import android.os.Parcel;
import android.os.Parcelable;

import errorcode.VpnErrorCode;
import kotlin.jvm.internal.Intrinsics;

/**
 * Parcelable creator for VPNServiceError.ReconnectionFailed
 */
public final class ReconnectionFailedCreator implements Parcelable.Creator<VPNServiceError.ReconnectionFailed> {
    @Override
    public final VPNServiceError.ReconnectionFailed createFromParcel(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // The message is written before the attempt count, but the constructor takes the count
        // first, so the fields are read into locals in write order.
        String errorMessage = parcel.readString();
        int attemptCount = parcel.readInt();
        String lastError = parcel.readString();
        return new VPNServiceError.ReconnectionFailed(attemptCount, errorMessage, lastError,
                VpnErrorCode.valueOf(parcel.readString()));
    }

    @Override
    public final VPNServiceError.ReconnectionFailed[] newArray(int i) {
        return new VPNServiceError.ReconnectionFailed[i];
    }
}
