/*
 * Listens for system network callbacks and forwards each one to
 * VpnStateTracker.notifyNetworkChanged. It forwards only while the owner's isActive flag reads
 * true. Each of the five callbacks does the same thing: it checks that its parameters are non-null
 * and then makes the conditional call. The changed values themselves are never passed on. The
 * tracker is told only that something changed and must query the current state on its own.
 */
package app.vpn;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkChangeListener extends ConnectivityManager.NetworkCallback {

    /**
     * The tracker whose isActive flag gates every forwarded notification and which receives them.
     */
    public final VpnStateTracker owner;

    /**
     * Create a NetworkChangeListener from the given VPN state tracker.
     *
     * @param owner The VPN state tracker to create from.
     */
    public NetworkChangeListener(final VpnStateTracker owner) {
        this.owner = owner;
    }

    @Override
    public final void onAvailable(final Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        // isActive is read on each callback, so events that arrive before activation or after
        // deactivation are dropped rather than queued.
        if (this.owner.isActive.get()) {
            VpnStateTracker.notifyNetworkChanged(this.owner);
        }
    }

    @Override
    public final void onBlockedStatusChanged(final Network network, final boolean isBlocked) {
        Intrinsics.checkNotNullParameter(network, "network");
        if (this.owner.isActive.get()) {
            VpnStateTracker.notifyNetworkChanged(this.owner);
        }
    }

    @Override
    public final void onCapabilitiesChanged(final Network network, final NetworkCapabilities capabilities) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(capabilities, "capabilities");
        if (this.owner.isActive.get()) {
            VpnStateTracker.notifyNetworkChanged(this.owner);
        }
    }

    @Override
    public final void onLinkPropertiesChanged(final Network network, final LinkProperties linkProperties) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(linkProperties, "linkProperties");
        if (this.owner.isActive.get()) {
            VpnStateTracker.notifyNetworkChanged(this.owner);
        }
    }

    @Override
    public final void onLost(final Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        if (this.owner.isActive.get()) {
            VpnStateTracker.notifyNetworkChanged(this.owner);
        }
    }
}
