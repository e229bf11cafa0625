package app.crypto.mac;

import java.util.logging.Logger;

/** The MAC output format constants PrefixedMac uses (Tink's MacWrapper keeps them private). */
public final class MacFormat {
    /** Appended to the data before a LEGACY key computes or verifies its MAC. */
    public static final byte[] legacySuffix = {0};

    public static final Logger logger = Logger.getLogger(PrefixedMac.class.getName());

    private MacFormat() {}
}
