package util;

/** The wall clock the state maps are stamped with. */
public final class Clock {
    private Clock() {
    }

    /** Milliseconds since the epoch. */
    public static long now() {
        return System.currentTimeMillis();
    }

    /** An IPv4 address held as a big-endian int (as VpnConfigBuilder.parseIpv4 makes it) in dotted form. */
    public static String format(int address) {
        return ((address >>> 24) & 255) + "." + ((address >>> 16) & 255) + "." + ((address >>> 8) & 255) + "." + (address & 255);
    }
}
