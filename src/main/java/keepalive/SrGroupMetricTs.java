/*
 * Holds an id and a list of SrEntryMetricTs with value equality over both. It has two
 * constructors: the plain one for direct use, and one that checks a seen-field mask before
 * assigning.
 */
package keepalive;

import java.util.List;

/** One SR group in the path_metrics_ts block: its id and its routes; both are required. */
public final class SrGroupMetricTs {
    /**
     * Slot 0 is null because id is a primitive written directly; slot 1 reads and writes the sr
     * list item by item through SrEntryMetricTsSerializer.
     */
    public static final kotlinx.serialization.KSerializer[] srSerializers = {null, new kotlinx.serialization.internal.ArrayListSerializer(SrEntryMetricTsSerializer.instance)};
    public final int id;
    public final List<SrEntryMetricTs> sr;

    public SrGroupMetricTs(int id, List<SrEntryMetricTs> sr) {
        this.id = id;
        this.sr = sr;
    }

    public SrGroupMetricTs(int seen, int id, List sr) {
        // Both bits must be set (1 for id, 2 for sr); with seen 1, only id was read, so the
        // missing-field exception is raised against SrGroupMetricTsSerializer.descriptor.
        if (3 != (seen & 3)) {
            kotlinx.serialization.internal.PluginExceptionsKt.throwMissingFieldException(seen, 3, SrGroupMetricTsSerializer.descriptor);
            throw null;
        }
        this.id = id;
        this.sr = sr;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SrGroupMetricTs)) {
            return false;
        }
        SrGroupMetricTs other = (SrGroupMetricTs) obj;
        // Two groups are equal when their ids match and their sr lists hold equal entries in the
        // same order.
        return this.id == other.id && this.sr.equals(other.sr);
    }

    @Override
    public final int hashCode() {
        // Combines the same two fields that equals compares, so equal groups hash alike.
        return Integer.hashCode(this.id) * 31 + this.sr.hashCode();
    }

    @Override
    public final String toString() {
        return "SrGroupMetricTs(id=" + this.id + ", sr=" + this.sr + ")";
    }
}
