/*
 * Value type pairing an optional active route key with an optional list of SrGroupMetric entries.
 * One constructor takes decoded fields plus seenFlags and falls back to null for each absent
 * field, and the other sets both fields directly. equals, hashCode and toString cover both fields,
 * with a null field hashing as 0.
 */
package keepalive;

import kotlinx.serialization.internal.ArrayListSerializer;
import kotlin.jvm.internal.Intrinsics;
import java.util.ArrayList;
import java.util.List;
import kotlinx.serialization.KSerializer;

public final class SrPathMetrics {
    public static final SrPathMetricsCompanion Companion = new SrPathMetricsCompanion();
    /**
     * Indexed like the serial elements: slot 0 is null, and slot 1 holds the list serializer for
     * srs.
     */
    public static final KSerializer[] serializers = {null, new ArrayListSerializer(SrGroupMetricSerializer.INSTANCE)};
    public final ActiveRouteKey active;
    public final List<SrGroupMetric> srs;

    public SrPathMetrics(int seenFlags, ActiveRouteKey activeRouteKey, List list) {
        // Bit 1 clear means active was not read, and bit 2 clear means srs was not read. For
        // example, seenFlags 2 gives a null active and sets srs.
        if ((seenFlags & 1) == 0) {
            this.active = null;
        } else {
            this.active = activeRouteKey;
        }
        if ((seenFlags & 2) == 0) {
            this.srs = null;
        } else {
            this.srs = list;
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SrPathMetrics)) {
            return false;
        }
        SrPathMetrics srPathMetrics = (SrPathMetrics) other;
        if (!Intrinsics.areEqual(this.active, srPathMetrics.active) || !Intrinsics.areEqual(this.srs, srPathMetrics.srs)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        ActiveRouteKey activeRouteKey = this.active;
        int listHash = 0;
        // Active's hash times 31 plus the list's hash. A null field adds 0.
        int hashCode = (activeRouteKey == null ? 0 : activeRouteKey.hashCode()) * 31;
        List list = this.srs;
        if (list != null) {
            listHash = list.hashCode();
        }
        return hashCode + listHash;
    }

    @Override
    public final String toString() {
        return "SrPathMetrics(active=" + this.active + ", srs=" + this.srs + ')';
    }

    public SrPathMetrics(ActiveRouteKey active, ArrayList srs) {
        this.active = active;
        this.srs = srs;
    }
}
