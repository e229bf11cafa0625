package app.crypto.mac;

import app.crypto.annotations.MonitoringAnnotations;
import app.crypto.core.MonitoringClient;
import app.crypto.core.PrimitiveSet;
import app.crypto.monitoring.MonitoringClientProvider;
import app.crypto.monitoring.MonitoringDefaults;
import app.crypto.monitoring.MonitoringRegistry;
import app.crypto.primitive.Mac2;
import app.crypto.primitive.PrimitiveEntry;
import app.crypto.primitive.Prefixes;
import app.crypto.proto.OutputPrefixType;
import auth.support.AuthUtils;

import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * Authenticates with the primary key's output prefix prepended to the tag. Verification tries keys
 * whose 5-byte prefix matches the tag first, then raw keys.
 */
public final class PrefixedMac implements Mac2
{
	public final PrimitiveSet primitiveSet;

	public final MonitoringClient monitor;

	public final MonitoringClient fallbackMonitor;

	public PrefixedMac(final PrimitiveSet primitiveSet) {
        this.primitiveSet = primitiveSet;
        // Monitoring registration only happens when the key set carries annotations. Both monitor
        // fields are set to the registry default either way.
        final boolean noAnnotations = ((MonitoringAnnotations) primitiveSet.annotations).entries.isEmpty();
        final MonitoringClient defaultMonitor = MonitoringRegistry.defaultMonitor;
        if (!noAnnotations) {
            final MonitoringClientProvider registered = (MonitoringClientProvider) MonitoringDefaults.instance.client.get();
            final MonitoringClientProvider provider = registered == null ? MonitoringDefaults.defaultProvider : registered;
            MonitoringRegistry.register(primitiveSet);
        }
        this.monitor = defaultMonitor;
        this.fallbackMonitor = defaultMonitor;
    }
	
	@Override
    public final void verifyMac(final byte[] mac, final byte[] data) throws GeneralSecurityException {
        // A tag of exactly 5 bytes is rejected here, because removing the 5-byte prefix would
        // leave nothing for the key to check.
        if (mac.length <= 5) {
            throw new GeneralSecurityException("tag too short");
        }
        // The first 5 bytes select the candidate keys, and only the remaining bytes reach those
        // keys.
        final byte[] prefix = Arrays.copyOf(mac, 5);
        final byte[] macNoPrefix = Arrays.copyOfRange(mac, 5, mac.length);
        // Try non-raw keys (if there is any).
        for (final PrimitiveEntry entry : this.primitiveSet.getPrimitives(prefix)) {
            byte[] dataCopy = data;
            // LEGACY keys compute the MAC over the data followed by legacySuffix. This must match
            // the suffix that computeMac appends, or legacy tags never verify.
            if (entry.outputPrefixType.equals(OutputPrefixType.LEGACY)) {
                dataCopy = AuthUtils.concatBytes(data, MacFormat.legacySuffix);
            }
            try {
                ((Mac2) entry.primitive).verifyMac(macNoPrefix, dataCopy);
                // If there is no exception, the MAC is valid and we can
                // return.
                return;
            }
            catch (GeneralSecurityException e) {
                // A prefix can match several keys, so a failure here only moves on to the next
                // candidate.
                MacFormat.logger.info("tag prefix matches a key, but cannot verify: " + e);
            }
        }
        // Try raw keys (if there is any).
        for (final PrimitiveEntry rawEntry : this.primitiveSet.getPrimitives(Prefixes.RAW_PREFIX)) {
            // Raw keys receive the whole tag, including the first 5 bytes, and the data without
            // any legacy suffix.
            try {
                ((Mac2) rawEntry.primitive).verifyMac(mac, data);
                // If there is no exception, the MAC is valid and we can
                // return.
                return;
            }
            catch (GeneralSecurityException ex) {}
        }
        // Reached when no key verifies, including when the set holds neither matching nor raw
        // keys.
        throw new GeneralSecurityException("invalid MAC");
    }
	
	@Override
    public final byte[] computeMac(final byte[] dataIn) throws GeneralSecurityException {
		byte[] data = dataIn;
        final PrimitiveEntry primary = (PrimitiveEntry) this.primitiveSet.primary;
        // Same LEGACY suffix rule as in verifyMac, so tags made here verify there.
        if (primary.outputPrefixType.equals(OutputPrefixType.LEGACY)) {
            data = AuthUtils.concatBytes(dataIn, MacFormat.legacySuffix);
        }
        try {
            final byte[] identifier = ((PrimitiveEntry) this.primitiveSet.primary).identifier;
            // The output is the primary key's identifier followed by the tag. The identifier is
            // copied before concatenation.
            final byte[] concatBytes = AuthUtils.concatBytes(identifier == null ? null : Arrays.copyOf(identifier, identifier.length), ((Mac2) ((PrimitiveEntry) this.primitiveSet.primary).primitive).computeMac(data));
            return concatBytes;
        }
        catch (GeneralSecurityException e) {
            throw e;
        }
    }
}
