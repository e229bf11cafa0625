/*
 * Checks that RoutingConfigStore turns a loosely typed settings map into a RoutingConfiguration
 * and back again. Each test builds its input with the settings helper and passes it to
 * updateFromSettings. It then reads the result either through toSettingsMap or through the
 * configuration the store holds. The tests pin down three rules: custom routes are trimmed and
 * kept in order; a custom mode with bad routes is refused and the held configuration stays in
 * place; values of the wrong type or an unknown value fall back to defaults instead of failing the
 * update.
 */
package app.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import vpn.config.RouteInfo;
import vpn.config.RoutingMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RoutingSettingsTest {

    /**
     * Pairs the arguments as key, value, key, value, and every key must be a String. An odd count
     * throws ArrayIndexOutOfBoundsException when the last key is read. A repeated key keeps its
     * later value.
     */
    private static Map<String, Object> settings(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    public void customRoutesAreStoredAndReadBack() {
        RoutingConfigStore store = new RoutingConfigStore();
        // The routes string has outer spaces and an empty entry between two commas, and custom_mtu
        // is given as the Double 1380.7.
        assertTrue(store.updateFromSettings(settings("mode", "Custom", "custom_routes", " 10.0.0.0/8, ,192.168.1.0/24 ",
                "dns_mode", "custom", "custom_dns1", "1.1.1.1", "mtu_mode", "custom", "custom_mtu", 1380.7)));

        Map<?, ?> map = store.toSettingsMap();
        assertEquals("custom", map.get("mode"));
        // The blank middle entry is dropped and the spaces are trimmed, so three comma-separated
        // pieces come back as two routes joined without spaces.
        assertEquals("10.0.0.0/8,192.168.1.0/24", map.get("custom_routes"));
        assertEquals("custom", map.get("dns_mode"));
        assertEquals("1.1.1.1", map.get("custom_dns1"));
        // 1380.7 comes back as the Integer 1380: the fraction is dropped, not rounded up to 1381,
        // and the value is not a Long or Double, or assertEquals would fail.
        assertEquals(1380, map.get("custom_mtu"));
        assertEquals(Arrays.asList(new RouteInfo("10.0.0.0", 8, null, null), new RouteInfo("192.168.1.0", 24, null, null)),
                store.getRoutingConfiguration().parseRoutes());
    }

    @Test
    public void customModeRefusesMissingOrMalformedRoutesAndKeepsTheHeldConfiguration() {
        RoutingConfigStore store = new RoutingConfigStore();
        assertTrue(store.updateFromSettings(settings("mode", "ipfilter")));
        // The field is read directly so that assertSame can prove a refused update leaves the very
        // same object in place, not merely an equal one.
        RoutingConfiguration held = store.configuration;

        // Each string fails in its own way: empty, a second route with an octet of 256, a prefix
        // of 33, only three octets, no prefix, letters for octets, and a non-numeric prefix. The
        // string is also the assertion message, so a failure names its case.
        for (String routes : new String[]{"", "10.0.0.0/8,10.0.0.256/8", "10.0.0.0/33", "10.0.0/8", "10.0.0.0", "a.b.c.d/8", "10.0.0.0/x"}) {
            assertFalse(routes, store.updateFromSettings(settings("mode", "custom", "custom_routes", routes)));
            assertSame(held, store.configuration);
        }
        // Routes are only checked in custom mode.
        assertTrue(store.updateFromSettings(settings("mode", "all", "custom_routes", "nonsense")));
    }

    @Test
    public void missingOrMistypedValuesFallBackToDefaults() {
        RoutingConfigStore store = new RoutingConfigStore();
        // Each value here has the wrong type for its key: numbers for mode and dns_mode, strings
        // for custom_mtu, split_dns_enabled and block_encrypted_dns_override, and a single string
        // instead of a list for block_encrypted_dns_hosts.
        assertTrue(store.updateFromSettings(settings("mode", 5, "dns_mode", 1, "custom_mtu", "1400", "split_dns_enabled", "true",
                "split_dns_custom_domains", Arrays.asList(" corp.example ", null, "  "), "block_encrypted_dns_override", "yes",
                "block_encrypted_dns_hosts", "dns.example")));

        RoutingConfiguration config = store.getRoutingConfiguration();
        assertEquals(RoutingMode.ALL, config.mode);
        assertEquals("server", config.getDnsMode());
        assertEquals("server", config.getMtuMode());
        assertEquals(0, config.getCustomMtu());
        assertFalse(config.splitDnsEnabled);
        // From the list, the null entry and the blank entry are dropped, and the remaining entry
        // is trimmed.
        assertEquals(Arrays.asList("corp.example"), config.splitDnsCustomDomains);
        assertNull(config.blockEncryptedDnsOverride);
        assertTrue(config.blockEncryptedDnsHosts.isEmpty());
        // Although getCustomMtu answered 0 above, the settings map still gives the string "1400"
        // back as the Integer 1400.
        assertEquals(1400, store.toSettingsMap().get("custom_mtu"));

        // A second update: an unknown mode string also lands on ALL, and a real Boolean false is
        // kept as FALSE, where the string "yes" had left null.
        assertTrue(store.updateFromSettings(settings("mode", "typo", "block_encrypted_dns_override", false)));
        assertEquals(RoutingMode.ALL, store.configuration.mode);
        assertEquals(Boolean.FALSE, store.configuration.blockEncryptedDnsOverride);
    }
}
