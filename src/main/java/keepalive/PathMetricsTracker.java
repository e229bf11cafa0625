package keepalive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.NoWhenBranchMatchedException;

import app.typeface.TypefaceUtils;
import ordering.IndexedComparator;

/*
 * Accumulates per-path samples in one-minute buckets and renders the closed
 * buckets as the path-metrics block of the keep-alive payload.
 *
 * Closed buckets form a ring of at most BUCKET_COUNT entries; the oldest one
 * is dropped on overflow. A change of the session token passed to
 * updateActive() clears all buckets and starts a new generation.
 */
public final class PathMetricsTracker {

	// Capacity of the closed-bucket ring.
	private static final int BUCKET_COUNT = 60;

	/**
	 * Insertion-ordered; cleared when the session token changes.
	 */
	public final LinkedHashMap<PathKey, Long> fullPathSamples;

	public final kotlin.jvm.functions.Function0<Long> clock;
	public ArrayList<SampleAggregator> closedBuckets;
	public SampleAggregator currentBucket; // null until the first rotateBucket()
	public long bucketSeq;
	public long droppedCount;
	/**
	 * Bumped on every token change, so commit tokens taken before it no longer match.
	 */
	public long generation;
	public boolean started;
	public long activeToken;
	public ActiveState activeState;

	public PathMetricsTracker(kotlin.jvm.functions.Function0<Long> clock) {
		this.clock = clock;
		this.closedBuckets = new ArrayList<>();
		this.fullPathSamples = new LinkedHashMap<>();
		this.activeState = new ActiveState();
	}

	/**
	 * Render the closed buckets (plus, optionally, the current bucket while no
	 * bucket has been closed yet) as parallel arrays. Returns a pair of the
	 * rendered metrics, or null when there is nothing to report, and the
	 * commit token for {@link #dropStaleBuckets(CommitToken)}.
	 *
	 * Does not mutate the tracker state.
	 */
	public kotlin.Pair<PathMetricsSnapshot, CommitToken> snapshot(boolean includeCurrentWindow, ActiveState active) {
		// An absent active state is replaced by a fresh ActiveState, so the caller's key is not
		// used.
		ActiveState effectiveActive = active.present ? active : new ActiveState();
		List<SampleAggregator> sampleAggregators = kotlin.collections.CollectionsKt.toList(closedBuckets);

		// Highest sequence among closed buckets, compared unsigned; stays 0 when none are closed.
		// Closed buckets carry sequence 1 or more, so such a token covers none of them. Example:
		// closed 3, 4, 5 give seq 5, and a bucket closed later as 6 survives the commit.
		long lastClosedSeq = 0;
		for (SampleAggregator b : sampleAggregators) {
			if (unsignedLongGreater(b.seq, lastClosedSeq)) {
				lastClosedSeq = b.seq;
			}
		}
		CommitToken token = new CommitToken(generation, lastClosedSeq);

		ArrayList<BucketSample> samples = new ArrayList<>(sampleAggregators.size() + 1);
		for (SampleAggregator b : sampleAggregators) {
			samples.add(new BucketSample(b.windowMinutes, b.snapshot));
		}

		// The current bucket is only rendered while no bucket has been closed yet.
		SampleAggregator cur = currentBucket;
		// The open bucket is not covered by the token, so committing this snapshot leaves it in
		// place.
		if (includeCurrentWindow && sampleAggregators.isEmpty() && cur != null) {
			samples.add(new BucketSample(cur.windowMinutes, cur.snapshot()));
		}

		if (samples.isEmpty()) {
			// No samples → omit the block.
			return new kotlin.Pair<>(null, token);
		}

		ArrayList<Long> windowMinutes = new ArrayList<>(samples.size());
		for (BucketSample s : samples) {
			windowMinutes.add(s.windowMinutes);
		}

		// Collect the distinct paths seen in any bucket; they are sorted below.
		HashSet<PathKey> seen = new HashSet<>();
		for (BucketSample s : samples) {
			for (BucketMetricKey key : (Set<BucketMetricKey>) s.values.keySet()) {
				seen.add(key.path);
			}
		}
		PathKey activePath = effectiveActive.key;
		boolean activeIsPresetRoute = effectiveActive.present;
		// The active path is listed even when no bucket holds a value for it.
		if (activeIsPresetRoute) seen.add(activePath);

		List<PathKey> iwanPaths = new ArrayList<>();
		List<PathKey> srPaths = new ArrayList<>();
		{
			Iterator<PathKey> it = seen.iterator();
			while (it.hasNext()) {
				PathKey p = it.next();
				switch (p.kind) {
					case IWAN:
						iwanPaths.add(p);
						break;
					case SR:
						srPaths.add(p);
						break;
					default:
						// Only IWAN and SR kinds are expected; any other kind fails the snapshot.
						throw new NoWhenBranchMatchedException();
				}
			}
		}

		// Sorted so output order does not follow HashSet iteration order.
		kotlin.collections.CollectionsKt.sortWith(iwanPaths, new IndexedComparator(5));
		kotlin.collections.CollectionsKt.sortWith(srPaths, new SrPathComparator(new IndexedComparator(6)));

		boolean iwanActive = activeIsPresetRoute && activePath.kind == PathKind.IWAN;
		boolean srActive = activeIsPresetRoute && activePath.kind == PathKind.SR;

		ArrayList<LatencyServer> iwanServers = new ArrayList<>();
		for (PathKey p : iwanPaths) {
			kotlin.Pair latencyCollection = collectLatencies(samples, p, MetricType.LATENCY);
			List latency = (List) latencyCollection.getFirst();
			boolean hasLatency = (Boolean) latencyCollection.getSecond();
			// The active server is always emitted, even without any latency value.
			boolean isActive = iwanActive && p.equals(activePath);
			// Paths with no value in any bucket are skipped unless active.
			if (!hasLatency && !isActive) continue;
			iwanServers.add(new LatencyServer(p.serverId, latency));
		}
		IwanPathMetricsTs iwan;
		// The IWAN block is kept, possibly with no servers, whenever the active route is IWAN.
		if (iwanServers.isEmpty() && !iwanActive) {
			iwan = null;
		} else {
			ActiveRoute activeRoute = iwanActive ? new ActiveRoute(activePath.serverId) : null;
			iwan = new IwanPathMetricsTs(activeRoute, iwanServers);
		}

		// SR branch: group paths by group id, in the order the groups first appear.
		ArrayList<ServerGroup> mgOrder = new ArrayList<>();
		Map<Integer, ServerGroup> mgBuilders = new HashMap<>();
		for (PathKey p : srPaths) {
			kotlin.Pair latencyCollection = collectLatencies(samples, p, MetricType.LATENCY);
			List latency = (List) latencyCollection.getFirst();
			boolean hasLatency = (Boolean) latencyCollection.getSecond();
			boolean isActive = srActive && p.equals(activePath);
			if (!hasLatency && !isActive) continue;

			List frpRtt = null, frpLoss = null;
			boolean hasFrp = false;
			// Full-path metrics are reported only for the active SR path. Loss is read only once
			// some RTT value exists, and its list may still hold only nulls.
			if (isActive) {
				kotlin.Pair rttCollection = collectLatencies(samples, p, MetricType.FULL_PATH_RTT);
				frpRtt = (List) rttCollection.getFirst();
				boolean hasRtt = (Boolean) rttCollection.getSecond();
				if (hasRtt) {
					kotlin.Pair lossCollection = collectLatencies(samples, p, MetricType.FULL_PATH_LOSS);
					frpLoss = (List) lossCollection.getFirst();
					hasFrp = true;
				}
			}
			FullPathMetricsTs fullPath = hasFrp
				? new FullPathMetricsTs(frpRtt, frpLoss)
				: null;

			SrEntryMetricTs entry = new SrEntryMetricTs(p.srId, latency, fullPath);

			// Groups keep the order in which the sorted srPaths first reach them.
			int mgId = p.groupId;
			ServerGroup builder = mgBuilders.get(mgId);
			if (builder == null) {
				builder = new ServerGroup(mgId);
				mgBuilders.put(mgId, builder);
				mgOrder.add(builder);
			}
			builder.entries.add(entry);
		}

		SrPathMetricsTs sr;
		if (mgOrder.isEmpty() && !srActive) {
			sr = null;
		} else {
			ArrayList<SrGroupMetricTs> mgs = new ArrayList<>(mgOrder.size());
			for (ServerGroup b : mgOrder) {
				mgs.add(new SrGroupMetricTs(b.groupId, b.entries));
			}
			ActiveRouteKey activeRouteKey = srActive
				? new ActiveRouteKey(activePath.groupId, activePath.srId)
				: null;
			sr = new SrPathMetricsTs(activeRouteKey, mgs);
		}

		// windowMinutes holds one entry per sample, aligned with every latency list.
		PathMetricsSnapshot pathMetrics = (iwan == null && sr == null)
			? null
			: new PathMetricsSnapshot(windowMinutes, sr, iwan);
		return new kotlin.Pair<>(pathMetrics, token);
	}

	/**
	 * Drop the closed buckets covered by a commit token taken from
	 * {@link #snapshot}. Buckets closed after the snapshot have a higher
	 * sequence number and survive. Tokens from an older generation are
	 * ignored.
	 */
	public void dropStaleBuckets(CommitToken token) {
		// A token from an earlier generation refers to buckets already cleared.
		if (token.generation != this.generation) return;
		ArrayList<SampleAggregator> kept = new ArrayList<>();
		for (SampleAggregator b : closedBuckets) {
			// Keeps only buckets closed after the snapshot, by unsigned sequence.
			if (unsignedLongGreater(b.seq, token.seq)) kept.add(b);
		}
		closedBuckets = kept;
	}

	/**
	 * Wall-clock-based bucket rotation: floor(now/60s) decides the bucket
	 * each sample belongs to. When the clock advances past the current
	 * bucket's minute, the old bucket is finalized and a new one opens at
	 * the new minute.
	 */
	public void rotateBucket() {
		// Clock value is in milliseconds; 125000 ms falls in minute 2. A clock that stays in the
		// same minute or goes back leaves the bucket open.
		long epochMinute = clock.invoke() / 60000L;
		if (currentBucket == null) {
			currentBucket = new SampleAggregator(epochMinute);
			return;
		}
		if (epochMinute > currentBucket.windowMinutes) {
			currentBucket.close();
			bucketSeq++;
			// After a reset the first closed bucket gets sequence 1.
			currentBucket.seq = bucketSeq;
			// Dropping before adding keeps the ring at BUCKET_COUNT or fewer. droppedCount is
			// never reset, not even on a new generation.
			if (closedBuckets.size() >= BUCKET_COUNT) {
				closedBuckets.remove(0);
				droppedCount++;
				// The ring is full: the oldest closed bucket was dropped.
				TypefaceUtils.logErrorWithMetadata(this, "Dropped oldest closed path-metrics bucket on ring-buffer overflow",
					kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{
						new kotlin.Pair<>("dropped_total", droppedCount),
						new kotlin.Pair<>("capacity", BUCKET_COUNT)
					}),
					null
				);
			}
			closedBuckets.add(currentBucket);
			// Skipped minutes get no bucket: rotating at minute 10 and then 13 closes 10 and opens
			// 13.
			currentBucket = new SampleAggregator(epochMinute);
		}
	}

	/**
	 * On the first call, records the token and active route. A different
	 * token clears all buckets and starts a new generation. With the same
	 * token, a change of the active route drops the full-path samples of the
	 * previously active route from the current bucket.
	 */
	public void updateActive(long token, ActiveState active) {
		if (!active.present) active = new ActiveState();

		if (!started) {
			started = true;
			activeToken = token;
			activeState = active;
			return;
		}
		// Token change: everything is discarded and the next rotateBucket() opens a fresh bucket.
		if (token != activeToken) {
			closedBuckets = new ArrayList<>();
			currentBucket = null;
			bucketSeq = 0;
			generation++;
			fullPathSamples.clear();
			activeToken = token;
			activeState = active;
			return;
		}
		// Same token: full-path samples measured on the previous active route
		// must not be reported for the next one.
		if (!active.equals(activeState)) {
			// Only the open bucket is pruned; closed buckets keep their full-path samples.
			if (activeState.present) {
				PathKey old = activeState.key;
				SampleAggregator cur = currentBucket;
				if (cur != null) {
					cur.samples.remove(new BucketMetricKey(old, MetricType.FULL_PATH_RTT));
					cur.samples.remove(new BucketMetricKey(old, MetricType.FULL_PATH_LOSS));
				}
			}
			activeState = active;
		}
	}

	/**
	 * Collects one value per bucket for the given path and metric type; a
	 * bucket without a valid value yields null. Returns the values and
	 * whether any value was found.
	 */
	public static kotlin.Pair<List<Integer>, Boolean> collectLatencies(ArrayList<BucketSample> samples, PathKey key, MetricType metricType) {
		// One slot per sample, in windowMinutes order; missing, invalid or null values leave the
		// slot null.
		Integer[] values = new Integer[samples.size()];
		boolean hasAny = false;

		for (int i = 0; i < samples.size(); i++) {
			BucketSample sample = samples.get(i);
			MetricValue mv = (MetricValue) sample.values.get(new BucketMetricKey(key, metricType));
			if (mv != null && mv.valid) {
				values[i] = mv.value;
				hasAny = true;
			}
		}

		return new kotlin.Pair<>(java.util.Arrays.asList(values), hasAny);
	}

	/**
	 * Unsigned "a > b" on longs.
	 */
	private static boolean unsignedLongGreater(long a, long b) {
		// Flipping the sign bit maps unsigned order onto signed order, so -1 counts as the largest
		// value.
		return Long.compare(a ^ Long.MIN_VALUE, b ^ Long.MIN_VALUE) > 0;
	}
}
