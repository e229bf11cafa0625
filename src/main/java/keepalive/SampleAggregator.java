/*
 * Accumulates Samples into a running sum and count for each (path, metric) pair, then turns them
 * into integer averages per pair. add feeds the counters. snapshot computes the averages, rounding
 * and clamping them to int range, and then, for each path where both LATENCY and FULL_PATH_RTT are
 * valid, raises the RTT average to at least latency plus 1000. close stores the result of snapshot
 * in the snapshot field.
 */
package keepalive;

import kotlin.jvm.internal.Intrinsics;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public final class SampleAggregator {
    public long seq;
    /**
     * Keyed by BucketMetricKey(path, metric). Insertion order is kept, which also fixes the order
     * in which snapshot visits the keys.
     */
    public final LinkedHashMap<BucketMetricKey, CommitCounter> samples;
    public HashMap snapshot;
    public final long windowMillis;
    public final long windowMinutes;

    public SampleAggregator(long windowMinutes) {
        this.windowMinutes = windowMinutes;
        // Converts windowMinutes to milliseconds using long arithmetic; for example, 5 minutes
        // gives 300000.
        this.windowMillis = 60000 * windowMinutes;
        this.samples = new LinkedHashMap();
        this.snapshot = new LinkedHashMap();
    }

    public final void add(Sample s) {
        // A counter is created the first time a pair is seen, so after add every key in samples
        // has a count of at least 1.
        BucketMetricKey bucketMetricKey = new BucketMetricKey(s.key, s.metric);
        LinkedHashMap linkedHashMap = this.samples;
        Object found = linkedHashMap.get(bucketMetricKey);
        Object entry = found;
        if (found == null) {
            Object created = new CommitCounter();
            linkedHashMap.put(bucketMetricKey, created);
            entry = created;
        }
        CommitCounter counter = (CommitCounter) entry;
        // sum is a long, so adding many int values does not overflow it.
        counter.sum += (long) s.value;
        counter.count++;
    }

    public final void close() {
        // Replaces the stored snapshot rather than merging into it. samples is not cleared, so
        // later snapshots still include earlier data.
        this.snapshot = snapshot();
    }

    public final HashMap snapshot() {
        int round;
        LinkedHashMap linkedHashMap = this.samples;
        HashMap hashMap = new HashMap(linkedHashMap.size());
        Iterator it = linkedHashMap.keySet().iterator();
        while (it.hasNext()) {
            BucketMetricKey mk = (BucketMetricKey) it.next();
            Intrinsics.checkNotNullParameter(mk, "mk");
            CommitCounter counter = (CommitCounter) linkedHashMap.get(mk);
            long count;
            MetricValue metricValue;
            // A missing counter or a zero count yields an invalid MetricValue (valid false, value
            // 0) instead of dividing by zero.
            if (counter != null && (count = counter.count) != 0L) {
                // Example: a sum of 250 over a count of 3 gives 83.33, which rounds to 83.
                double avg = (double) counter.sum / count;
                metricValue = new MetricValue();
                if (Double.isNaN(avg)) {
                    throw new IllegalArgumentException("Cannot round NaN value.");
                }
                // Averages above Integer.MAX_VALUE or below Integer.MIN_VALUE are clamped. Other
                // averages are rounded by Math.round, so 2.5 becomes 3.
                if (avg > 2.147483647E9d) {
                    round = Integer.MAX_VALUE;
                } else {
                    round = avg < -2.147483648E9d ? Integer.MIN_VALUE : (int) Math.round(avg);
                }
                metricValue.value = round;
                metricValue.valid = true;
            } else {
                metricValue = new MetricValue();
            }
            hashMap.put(mk, metricValue);
        }
        // Records the paths already handled, so the RTT floor is applied once per path even though
        // a path appears under several metric keys.
        HashSet hashSet = new HashSet(hashMap.size());
        // Iterates over a list copy of the keys, not the live key set of hashMap, which the loop
        // writes into.
        Iterator it2 = ((List) kotlin.collections.CollectionsKt.toList(hashMap.keySet())).iterator();
        PathKey pathKey;
        while (it2.hasNext()) {
            BucketMetricKey bucketMetricKey = (BucketMetricKey) it2.next();
            if (hashSet.add(bucketMetricKey.path)) {
                pathKey = bucketMetricKey.path;
                // A path with no LATENCY entry gets a fresh invalid MetricValue, so the floor step
                // is skipped.
                MetricValue lat = (MetricValue) hashMap.get(new BucketMetricKey(pathKey, MetricType.LATENCY));
                if (lat == null) {
                    lat = new MetricValue();
                }
                BucketMetricKey rttKey = new BucketMetricKey(pathKey, MetricType.FULL_PATH_RTT);
                MetricValue rtt = (MetricValue) hashMap.get(rttKey);
                if (rtt == null) {
                    rtt = new MetricValue();
                }
                // full-path RTT is raised to at least latency + 1000
                if (lat.valid && rtt.valid) {
                    int floor = lat.value + 1000;
                    if (rtt.value < floor) {
                        rtt.value = floor;
                        // rtt is the object already stored under rttKey, so this put stores the
                        // same instance again. The assignment above is what changes the result.
                        hashMap.put(rttKey, rtt);
                    }
                }
            }
        }
        return hashMap;
    }
}
