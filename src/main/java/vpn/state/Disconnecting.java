/*
 * A state for a tunnel being taken down; it parcels nothing but its status string and prints as
 * Disconnecting.
 */
package vpn.state;

import android.os.Parcel;

/** The tunnel is being taken down. */
public final class Disconnecting extends ConnectionState {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getStatus());
    }

    @Override
    public String toString() {
        return "Disconnecting";
    }
}
