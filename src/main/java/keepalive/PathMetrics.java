package keepalive;

import kotlin.jvm.internal.Intrinsics;

/** The path_metrics block: the IWAN and SR path metrics, both optional. */
public final class PathMetrics {
    public final IwanPathMetrics iwan;
    public final SrPathMetrics sr;

    /** Bit 1 marks iwan and bit 2 sr as read; a field whose bit is clear is null. */
    public PathMetrics(int seenFlags, IwanPathMetrics iwan, SrPathMetrics sr) {
        this.iwan = (seenFlags & 1) == 0 ? null : iwan;
        this.sr = (seenFlags & 2) == 0 ? null : sr;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PathMetrics)) {
            return false;
        }
        PathMetrics pathMetrics = (PathMetrics) other;
        return Intrinsics.areEqual(this.iwan, pathMetrics.iwan) && Intrinsics.areEqual(this.sr, pathMetrics.sr);
    }

    @Override
    public final int hashCode() {
        return (this.iwan == null ? 0 : this.iwan.hashCode()) * 31 + (this.sr == null ? 0 : this.sr.hashCode());
    }

    @Override
    public final String toString() {
        return "PathMetrics(iwan=" + this.iwan + ", sr=" + this.sr + ')';
    }
}
