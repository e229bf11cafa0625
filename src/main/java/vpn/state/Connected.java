/*
 * Holds the Connected state's data and flattens it into a Parcel: the status string first, then
 * the mode's toString() text, the start time in milliseconds, the tunnel address and the latency.
 */
package vpn.state;

import android.os.Parcel;

/** The tunnel is up: since when (ms), its address, and the sign-in latency if known. */
public final class Connected extends ConnectionState {
    public final ConnectionMode mode;
    public final long connectedSince;
    public final String tunnelIp;
    public final Integer latencyMs;

    public Connected(ConnectionMode mode, long connectedSince, String tunnelIp, Integer latencyMs) {
        this.mode = mode;
        this.connectedSince = connectedSince;
        this.tunnelIp = tunnelIp;
        this.latencyMs = latencyMs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getStatus());
        dest.writeString(mode.toString());
        dest.writeLong(connectedSince);
        dest.writeString(tunnelIp);
        // A null latency is written as -1, the same value toMap sends in latency_ms when the
        // latency is missing.
        dest.writeInt(latencyMs != null ? latencyMs : -1);
    }

    @Override
    public String toString() {
        return "Connected(mode=" + mode + ", connectedSince=" + connectedSince + ", tunnelIp=" + tunnelIp
                + ", latencyMs=" + latencyMs + ")";
    }
}
