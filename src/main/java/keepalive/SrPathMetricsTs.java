/*
 * Value type holding an optional active route key and an optional sites list, serialized with
 * SrGroupMetricTsSerializer elements. The flag-taking constructor sets a field only when its bit
 * in seenFlags is set and otherwise leaves it null. The two-argument constructor assigns both
 * fields directly. equals and hashCode compare and combine both fields in a null-safe way.
 */
package keepalive;

import kotlinx.serialization.internal.ArrayListSerializer;
import kotlin.jvm.internal.Intrinsics;
import java.util.ArrayList;
import java.util.List;
import kotlinx.serialization.KSerializer;

public final class SrPathMetricsTs {
    public static final SrPathMetricsTsCompanion Companion = new SrPathMetricsTsCompanion();
    /**
     * Used by SrPathMetricsTsSerializer. Slot 1 serializes the sites list, and slot 0 is null
     * because active is handled by SrActiveSerializer directly.
     */
    public static final KSerializer[] serializers = {null, new ArrayListSerializer(SrGroupMetricTsSerializer.INSTANCE)};
    public final ActiveRouteKey active;
    public final List sites;

    public SrPathMetricsTs(int seenFlags, ActiveRouteKey activeRouteKey, List list) {
        // Example: seenFlags 1 keeps activeRouteKey and sets sites to null even if a list was
        // passed.
        if ((seenFlags & 1) == 0) {
            this.active = null;
        } else {
            this.active = activeRouteKey;
        }
        if ((seenFlags & 2) == 0) {
            this.sites = null;
        } else {
            this.sites = list;
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SrPathMetricsTs)) {
            return false;
        }
        SrPathMetricsTs srPathMetricsTs = (SrPathMetricsTs) other;
        if (!Intrinsics.areEqual(this.active, srPathMetricsTs.active) || !Intrinsics.areEqual(this.sites, srPathMetricsTs.sites)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        ActiveRouteKey activeRouteKey = this.active;
        int listHash = 0;
        // Active's hash times 31 plus the sites hash. A null on either side contributes 0.
        int hashCode = (activeRouteKey == null ? 0 : activeRouteKey.hashCode()) * 31;
        List list = this.sites;
        if (list != null) {
            listHash = list.hashCode();
        }
        return hashCode + listHash;
    }

    @Override
    public final String toString() {
        return "SrPathMetricsTs(active=" + this.active + ", sites=" + this.sites + ')';
    }

    public SrPathMetricsTs(ActiveRouteKey active, ArrayList sites) {
        this.active = active;
        this.sites = sites;
    }
}
