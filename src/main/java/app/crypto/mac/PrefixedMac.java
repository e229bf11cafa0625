/*
 * Wraps a Tink primitive set so that several MAC keys act as one Mac. computeMac always uses the
 * primary key and puts that key's identifier in front of the inner tag. verifyMac treats the first
 * 5 tag bytes as a key prefix and tries every key with that prefix on the rest of the tag. If none
 * of them verifies, it tries every raw key on the whole tag. For LEGACY-prefixed keys,
 * MacFormat.legacySuffix is appended to the data on both paths, so compute and verify see the same
 * bytes. Both loggers are set to the do-nothing logger whether or not the set has annotations.
 */
package app.crypto.mac;

import com.google.crypto.tink.CryptoFormat;
import com.google.crypto.tink.Mac;
import com.google.crypto.tink.PrimitiveSet;
import com.google.crypto.tink.internal.MonitoringUtil;
import com.google.crypto.tink.internal.MutableMonitoringRegistry;
import com.google.crypto.tink.monitoring.MonitoringClient;
import com.google.crypto.tink.proto.OutputPrefixType;
import com.google.crypto.tink.subtle.Bytes;

import java.security.GeneralSecurityException;
import java.util.Arrays;

public final class PrefixedMac implements Mac
{
	public final PrimitiveSet<Mac> primitiveSet;

	public final MonitoringClient.Logger monitor;

	public final MonitoringClient.Logger fallbackMonitor;

	public PrefixedMac(final PrimitiveSet<Mac> primitiveSet) {
        this.primitiveSet = primitiveSet;
        final boolean noAnnotations = !primitiveSet.hasAnnotations();
        final MonitoringClient.Logger defaultMonitor = MonitoringUtil.DO_NOTHING_LOGGER;
        if (!noAnnotations) {
            final MonitoringClient provider = MutableMonitoringRegistry.globalInstance().getMonitoringClient();
            MonitoringUtil.getMonitoringKeysetInfo(primitiveSet);
        }
        this.monitor = defaultMonitor;
        this.fallbackMonitor = defaultMonitor;
    }
	
	@Override
    public final void verifyMac(final byte[] mac, final byte[] data) throws GeneralSecurityException {
        // Tags of 5 bytes or fewer are rejected here, before any key is tried, and that includes
        // raw keys.
        if (mac.length <= 5) {
            throw new GeneralSecurityException("tag too short");
        }
        // Splits the tag by position, so a 21-byte tag gives a 5-byte prefix and a 16-byte inner
        // tag.
        final byte[] prefix = Arrays.copyOf(mac, 5);
        final byte[] macNoPrefix = Arrays.copyOfRange(mac, 5, mac.length);
        // Try non-raw keys (if there is any).
        for (final PrimitiveSet.Entry<Mac> entry : this.primitiveSet.getPrimitive(prefix)) {
            byte[] dataCopy = data;
            // A LEGACY key's tag was computed over the data plus the legacy suffix, so
            // verification must append the same suffix.
            if (entry.getOutputPrefixType().equals(OutputPrefixType.LEGACY)) {
                dataCopy = Bytes.concat(data, MacFormat.legacySuffix);
            }
            try {
                entry.getPrimitive().verifyMac(macNoPrefix, dataCopy);
                // If there is no exception, the MAC is valid and we can
                // return.
                return;
            }
            catch (GeneralSecurityException e) {
                // A failure here is only logged, and the loop moves on to the next key that shares
                // this prefix.
                MacFormat.logger.info("tag prefix matches a key, but cannot verify: " + e);
            }
        }
        // Try raw keys (if there is any).
        for (final PrimitiveSet.Entry<Mac> rawEntry : this.primitiveSet.getPrimitive(CryptoFormat.RAW_PREFIX)) {
            try {
                rawEntry.getPrimitive().verifyMac(mac, data);
                // If there is no exception, the MAC is valid and we can
                // return.
                return;
            }
            catch (GeneralSecurityException ex) {}
        }
        // Reached only when no prefixed or raw key accepted the tag.
        throw new GeneralSecurityException("invalid MAC");
    }
	
	@Override
    public final byte[] computeMac(final byte[] dataIn) throws GeneralSecurityException {
		byte[] data = dataIn;
        final PrimitiveSet.Entry<Mac> primary = this.primitiveSet.getPrimary();
        // Mirrors verifyMac: a LEGACY primary signs the data with the legacy suffix appended.
        if (primary.getOutputPrefixType().equals(OutputPrefixType.LEGACY)) {
            data = Bytes.concat(dataIn, MacFormat.legacySuffix);
        }
        try {
            final byte[] identifier = this.primitiveSet.getPrimary().getIdentifier();
            // The result is the primary's identifier bytes followed by the inner MAC, the same
            // layout that verifyMac splits apart.
            return Bytes.concat(identifier == null ? null : Arrays.copyOf(identifier, identifier.length), this.primitiveSet.getPrimary().getPrimitive().computeMac(data));
        }
        catch (GeneralSecurityException e) {
            throw e;
        }
    }
}
