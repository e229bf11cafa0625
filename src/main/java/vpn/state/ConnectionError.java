/*
 * Holds a failure and the server it concerned, and writes both to a Parcel after the status
 * string.
 */
package vpn.state;

import android.os.Parcel;

import com.talvirel.unimobile.infrastructure.error.VPNServiceError;

/** The last attempt or the live connection failed; lastServer is the server it was for, if any. */
public final class ConnectionError extends ConnectionState {
    public final VPNServiceError error;
    public final ServerInfo lastServer;

    public ConnectionError(VPNServiceError error, ServerInfo lastServer) {
        this.error = error;
        this.lastServer = lastServer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getStatus());
        // The error is written as a nested Parcelable, while the server is reduced to its id, or
        // null when there is no last server.
        dest.writeParcelable(error, flags);
        dest.writeString(lastServer != null ? lastServer.id : null);
    }

    @Override
    public String toString() {
        return "ConnectionError(error=" + error + ", lastServer=" + lastServer + ")";
    }
}
