package state;

import com.talvirel.unimobile.MainActivity;

import vpn.bridge.VpnChannelHandler;

/** The live VPN channel handler: the one of the current activity, or null. */
public final class Clock {
    private Clock() {
    }

    public static VpnChannelHandler current() {
        MainActivity activity = MainActivity.instance;
        return activity != null ? activity.platformHandler : null;
    }
}
