/*
 * Holds the target mode and the current step of a connect attempt, and writes both to a Parcel
 * after the status string.
 */
package vpn.state;

import android.os.Parcel;

/** A connect attempt under way: to what, and how far it has come. */
public final class Connecting extends ConnectionState {
    public final ConnectionMode mode;
    public final ConnectionProgress progress;

    public Connecting(ConnectionMode mode, ConnectionProgress progress) {
        this.mode = mode;
        this.progress = progress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getStatus());
        dest.writeString(mode.toString());
        // The step goes in by its enum name, e.g. "AUTHENTICATING", while toMap sends it
        // lowercased instead.
        dest.writeString(progress.name());
    }

    @Override
    public String toString() {
        return "Connecting(mode=" + mode + ", progress=" + progress + ")";
    }
}
