/*
 * Holds the eight fields that KeepaliveRequestSerializer reads and writes: six identifying strings
 * plus two optional metric objects, pathMetrics and pathMetricsTs. It is immutable, and equals,
 * hashCode and toString cover all eight fields. The public constructor requires the six strings to
 * be non-null, while the two metrics may be null. The serializer uses the bitmask constructor,
 * which sets each unread string to empty and each unread metric to null. The static serializer()
 * forwards to the companion, so callers can get KeepaliveRequestSerializer without going through
 * Companion.
 */
package keepalive;

public final class KeepaliveRequest {
    public static final KeepaliveRequestCompanion Companion = new KeepaliveRequestCompanion();

    public static kotlinx.serialization.KSerializer<KeepaliveRequest> serializer() {
        return Companion.serializer();
    }

    public final String domain;
    public final String type;
    public final String oemName;
    public final String deviceId;
    public final String serverId;
    public final String serverlistVersion;
    public final PathMetrics pathMetrics;
    public final PathMetricsSnapshot pathMetricsTs;

    /**
     * pathMetrics and pathMetricsTs are not null-checked, since both may be null and null is their
     * default.
     */
    public KeepaliveRequest(String domain, String type, String oemName, String deviceId, String serverId, String serverlistVersion, PathMetrics pathMetrics, PathMetricsSnapshot pathMetricsTs) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(domain, "domain");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(type, "type");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(oemName, "oemName");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(serverId, "serverId");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(serverlistVersion, "serverlistVersion");
        this.domain = domain;
        this.type = type;
        this.oemName = oemName;
        this.deviceId = deviceId;
        this.serverId = serverId;
        this.serverlistVersion = serverlistVersion;
        this.pathMetrics = pathMetrics;
        this.pathMetricsTs = pathMetricsTs;
    }

    public KeepaliveRequest(int seen, String domain, String type, String oemName, String deviceId, String serverId, String serverlistVersion, PathMetrics pathMetrics, PathMetricsSnapshot pathMetricsTs) {
        // Bit value 2 to the power i marks element i as read, matching the serializer's element
        // order. For seen = 65 (binary 1000001), domain and pathMetrics take the arguments, the
        // other five strings become empty, and pathMetricsTs is null.
        if ((seen & 1) == 0) this.domain = ""; else this.domain = domain;
        if ((seen & 2) == 0) this.type = ""; else this.type = type;
        if ((seen & 4) == 0) this.oemName = ""; else this.oemName = oemName;
        if ((seen & 8) == 0) this.deviceId = ""; else this.deviceId = deviceId;
        if ((seen & 16) == 0) this.serverId = ""; else this.serverId = serverId;
        if ((seen & 32) == 0) this.serverlistVersion = ""; else this.serverlistVersion = serverlistVersion;
        // Unlike the strings, the two metrics fall back to null, so readers of these fields must
        // handle their absence.
        if ((seen & 64) == 0) this.pathMetrics = null; else this.pathMetrics = pathMetrics;
        if ((seen & 128) == 0) this.pathMetricsTs = null; else this.pathMetricsTs = pathMetricsTs;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof KeepaliveRequest)) {
            return false;
        }
        KeepaliveRequest other = (KeepaliveRequest) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.domain, other.domain)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.type, other.type)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.oemName, other.oemName)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.deviceId, other.deviceId)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.serverId, other.serverId)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.serverlistVersion, other.serverlistVersion)) {
            return false;
        }
        // A null metric equals only another null, since areEqual handles null on either side.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.pathMetrics, other.pathMetrics)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.pathMetricsTs, other.pathMetricsTs)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The six strings are hashed directly, while each nullable metric adds 0 when absent; the
        // multiplier 31 is applied between fields in the order equals compares them.
        int result = this.domain.hashCode();
        result = result * 31 + this.type.hashCode();
        result = result * 31 + this.oemName.hashCode();
        result = result * 31 + this.deviceId.hashCode();
        result = result * 31 + this.serverId.hashCode();
        result = result * 31 + this.serverlistVersion.hashCode();
        result = result * 31 + (this.pathMetrics != null ? this.pathMetrics.hashCode() : 0);
        result = result * 31 + (this.pathMetricsTs != null ? this.pathMetricsTs.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        // Builds the text field by field, and a null metric prints as null.
        StringBuilder sb = new StringBuilder("KeepaliveRequest(domain=").append(this.domain);
        sb.append(", type=").append(this.type);
        sb.append(", oemName=").append(this.oemName);
        sb.append(", deviceId=").append(this.deviceId);
        sb.append(", serverId=").append(this.serverId);
        sb.append(", serverlistVersion=").append(this.serverlistVersion);
        sb.append(", pathMetrics=").append(this.pathMetrics);
        sb.append(", pathMetricsTs=").append(this.pathMetricsTs);
        sb.append(")");
        return sb.toString();
    }
}
