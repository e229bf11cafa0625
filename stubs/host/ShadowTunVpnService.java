// Stand-in for the OS side of android.net.VpnService.protect under Robolectric (a shadow): there is no
// routing to keep a socket out of, so every socket counts as protected. The rest is Robolectric's ShadowVpnService.
// Registered for the tests and the start in src/test/resources/robolectric.properties.
package host;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
