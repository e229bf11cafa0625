// Stand-in for the OS side of android.net.VpnService.Builder under Robolectric (a shadow; there is no OS to
// make a TUN interface): records what the app sets up and establish() hands back a TunDevice's descriptor.
// Registered for the tests and the start in src/test/resources/robolectric.properties.
package host;

import android.net.IpPrefix;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject private VpnService.Builder builder;
    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> excludedRoutes = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();
    private int mtu;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder excludeRoute(IpPrefix prefix) {
        excludedRoutes.add(prefix.getAddress().getHostAddress() + "/" + prefix.getPrefixLength());
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            return new TunDevice(addresses, routes, excludedRoutes, dnsServers, mtu).descriptor();
        } catch (IOException e) {
            throw new IllegalStateException("TUN stand-in failed", e);
        }
    }
}
