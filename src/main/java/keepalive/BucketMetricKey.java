/*
 * Pairs a PathKey with a MetricType as an immutable composite key whose equals and hashCode cover
 * both parts, so it can index a hash map per path and metric.
 */
package keepalive;

public final class BucketMetricKey {
    public final PathKey path;
    public final MetricType metric;

    public BucketMetricKey(PathKey path, MetricType metric) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(path, "path");
        this.path = path;
        this.metric = metric;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BucketMetricKey)) {
            return false;
        }
        BucketMetricKey other = (BucketMetricKey) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.path, other.path)) {
            return false;
        }
        // metric is compared by identity, not with equals.
        if (this.metric != other.metric) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the two hashes as path hash * 31 + metric hash, over the same two fields equals
        // checks.
        int result = this.path.hashCode();
        result = result * 31 + this.metric.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "BucketMetricKey(path=" + this.path + ", metric=" + this.metric + ")";
    }
}
