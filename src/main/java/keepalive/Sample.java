/*
 * Immutable single measurement: the path it was taken on, which metric it is, and its integer
 * value. SampleAggregator groups samples by path and metric and averages their values.
 */
package keepalive;

import kotlin.jvm.internal.Intrinsics;

public final class Sample {
    public final PathKey key;
    public final MetricType metric;
    public final int value;

    public Sample(PathKey pathKey, MetricType statKind, int value) {
        this.key = pathKey;
        this.metric = statKind;
        this.value = value;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Sample)) {
            return false;
        }
        Sample sample = (Sample) other;
        // All three fields must match. key uses the null-safe areEqual, and metric is compared by
        // identity.
        if (!Intrinsics.areEqual(this.key, sample.key) || this.metric != sample.metric || this.value != sample.value) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds key, metric and value with multiplier 31. These are the same fields equals
        // compares, so equal samples hash equally.
        return Integer.hashCode(this.value) + ((this.metric.hashCode() + (this.key.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Sample(key=");
        sb.append(this.key);
        sb.append(", metric=");
        sb.append(this.metric);
        sb.append(", value=");
        return sb.append(this.value).append(")").toString();
    }
}
