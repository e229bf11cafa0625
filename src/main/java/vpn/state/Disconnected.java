package vpn.state;

import android.os.Parcel;

/** No connection and none under way. There is one instance. */
public final class Disconnected extends ConnectionState {
    public static final Disconnected INSTANCE = new Disconnected();

    private Disconnected() {
    }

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
        return "Disconnected";
    }
}
