/*
 * Checks VpnConfig and RouteInfo. A full config written to a Parcel and read back through CREATOR
 * must equal the original. summarize() must give the expected one-line text. isValid() must refuse
 * bad addresses, prefixes, gateways, ports, MTUs and DNS entries. config() builds a minimal config
 * in which only the local address, port, MTU and single DNS entry vary.
 */
package vpn.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VpnConfigParcelTest {

    @Test
    public void configSurvivesAParcelAndSummarizesItsRoutes() {
        VpnConfig config = new VpnConfig("10.8.0.2", 32, 1400,
                Arrays.asList(new RouteInfo("10.0.0.0", 8, null, null), new RouteInfo("172.16.0.0", 12, "10.8.0.1", 5)),
                Arrays.asList("10.8.0.1"), Collections.singletonList(new RouteInfo("192.168.1.0", 24, null, null)),
                "gw.example", 4500, Arrays.asList("10.1.0.0/16"), Collections.emptyList(), RoutingMode.CUSTOM);
        assertTrue(config.isValid());

        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);
        // Reading begins at the current position, which sits at the end of the written data until
        // it is reset to 0.
        parcel.setDataPosition(0);
        assertEquals(config, VpnConfig.CREATOR.createFromParcel(parcel));
        parcel.recycle();

        assertEquals("VPNConfig(localIP=10.8.0.2/32, mtu=1400, server=gw.example:4500, dns=[10.8.0.1], routes=[10.0.0.0/8, 172.16.0.0/12], "
                + "excluded=[192.168.1.0/24], ipfilter_inclusive_count=1, ipfilter_exclusive_count=0)", config.summarize());
    }

    @Test
    public void validityNeedsDottedQuadsAPortAndAnMtuInRange() {
        // An octet written with a leading zero is refused.
        assertFalse(new RouteInfo("10.0.0.01", 8, null, null).isValid());
        assertFalse(new RouteInfo("10.0.0.0", 33, null, null).isValid());
        // The gateway must be a dotted quad as well.
        assertFalse(new RouteInfo("10.0.0.0", 8, "gw", null).isValid());
        assertTrue(new RouteInfo("0.0.0.0", 0, null, null).isValid());
        // Port 0 and MTU 9001 are refused, while MTU 576 below is accepted.
        assertFalse(config("10.8.0.2", 0, 1400, "8.8.8.8").isValid());
        assertFalse(config("10.8.0.2", 4500, 9001, "8.8.8.8").isValid());
        assertFalse(config("10.8.0.256", 4500, 1400, "8.8.8.8").isValid());
        // A DNS entry must be an IP address, so a hostname makes the config invalid.
        assertFalse(config("10.8.0.2", 4500, 1400, "dns.example").isValid());
        assertTrue(config("10.8.0.2", 4500, 576, "8.8.8.8").isValid());
    }

    private static VpnConfig config(String localIP, int port, int mtu, String dns) {
        return new VpnConfig(localIP, 32, mtu, Collections.emptyList(), Arrays.asList(dns), Collections.emptyList(),
                "gw.example", port, Collections.emptyList(), Collections.emptyList(), RoutingMode.ALL);
    }
}
