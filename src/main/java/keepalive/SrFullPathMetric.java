/*
 * Holds an SR route's full-path round trip in milliseconds and microseconds, plus its loss.
 * Equality and hashing cover all three values.
 */
package keepalive;

/** The full-path measurement of an SR route: rtt_ms and loss_pct are required, rtt_us is optional. */
public final class SrFullPathMetric {
    public final int rttMs;
    public final int rttUs;
    public final int lossPct;

    public SrFullPathMetric(int seenFlags, int rttMs, int rttUs, int lossPct) {
        // The mask 5 covers bits 1 (rttMs) and 4 (lossPct). For example, seenFlags 3 gives 3 & 5 =
        // 1 and throws over the missing loss, while 5 passes.
        if (5 != (seenFlags & 5)) {
            kotlinx.serialization.internal.PluginExceptionsKt.throwMissingFieldException(seenFlags, 5, SrFullPathMetricSerializer.descriptor);
            throw null;
        }
        this.rttMs = rttMs;
        // Bit 2 is rttUs. When it was not read, the field is 0 whatever was passed.
        this.rttUs = (seenFlags & 2) == 0 ? 0 : rttUs;
        this.lossPct = lossPct;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SrFullPathMetric)) {
            return false;
        }
        SrFullPathMetric metric = (SrFullPathMetric) other;
        return this.rttMs == metric.rttMs && this.rttUs == metric.rttUs && this.lossPct == metric.lossPct;
    }

    @Override
    public final int hashCode() {
        // The fields fold in the order rttMs, rttUs, lossPct with factor 31. For example, 1, 0, 2
        // gives (1 * 31 + 0) * 31 + 2 = 963.
        return (Integer.hashCode(this.rttMs) * 31 + Integer.hashCode(this.rttUs)) * 31 + Integer.hashCode(this.lossPct);
    }

    @Override
    public final String toString() {
        return "SrFullPathMetric(rttMs=" + this.rttMs + ", rttUs=" + this.rttUs + ", lossPct=" + this.lossPct + ')';
    }
}
