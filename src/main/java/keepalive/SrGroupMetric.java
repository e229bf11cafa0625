/*
 * Holds an integer id and a list sr as an immutable value. Unlike the other serializable types
 * here, both fields are required: the bitmask constructor throws when either one was not read.
 * equals, hashCode and toString cover both fields.
 */
package keepalive;

import java.util.ArrayList;
import java.util.List;

public final class SrGroupMetric {
    public static final SrGroupMetricCompanion Companion = new SrGroupMetricCompanion();
    /**
     * Index-aligned with the elements: id needs no entry, so slot 0 is null, while slot 1
     * serializes sr as an ArrayList with SrGroup.INSTANCE as the element serializer.
     */
    public static final kotlinx.serialization.KSerializer[] childSerializers = {null, new kotlinx.serialization.internal.ArrayListSerializer(SrGroup.INSTANCE)};
    public final int id;
    public final List<SrEntryMetric> sr;

    public SrGroupMetric(int id, ArrayList sr) {
        this.id = id;
        this.sr = sr;
    }

    public SrGroupMetric(int seen, int id, List sr) {
        // 3 is both bits together; for seen = 1 the check fails because sr is missing, and the
        // missing-field error is built from the descriptor.
        if (3 != (seen & 3)) {
            // reports the missing required fields; does not return
            kotlinx.serialization.internal.PluginExceptionsKt.throwMissingFieldException(seen, 3, SrGroupMetricSerializer.descriptor);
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
        if (!(obj instanceof SrGroupMetric)) {
            return false;
        }
        SrGroupMetric other = (SrGroupMetric) obj;
        if (this.id != other.id) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.sr, other.sr)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = Integer.hashCode(this.id);
        result = result * 31 + this.sr.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "SrGroupMetric(id=" + this.id + ", sr=" + this.sr + ")";
    }
}
