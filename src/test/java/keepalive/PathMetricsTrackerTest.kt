/*
 * Drives PathMetricsTracker directly with a settable clock to check its per-minute buckets, its
 * snapshots and the tokens that commit them. add() sets the clock, rotates, and only then appends,
 * so each sample lands in the bucket of its own minute. snapshot returns the closed buckets, or
 * the open one when asked and nothing has closed, together with a token; dropStaleBuckets takes
 * that token. The tests expect updateActive to clear buckets when the session number changes, and
 * to drop an old path's full-path data when the active path changes.
 */
package keepalive

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PathMetricsTrackerTest {
    private var now = 0L
    private val tracker = PathMetricsTracker { now }
    private val iwan = PathKey(PathKind.IWAN, 3, 0, 0)
    private val sr = PathKey(PathKind.SR, 0, 2, 9)
    private val srActive = ActiveState(true, sr)

    private fun add(atMs: Long, key: PathKey, type: MetricType, value: Int) {
        now = atMs
        // Rotating first closes the previous minute's bucket as soon as atMs enters a new minute.
        tracker.rotateBucket()
        tracker.currentBucket.add(Sample(key, type, value))
    }

    @Test
    fun bucketsPerMinuteAndCommitOnlyWhatWasSent() {
        tracker.updateActive(1, srActive)
        add(60_000, iwan, MetricType.LATENCY, 10)
        // 119 999 ms still falls in minute 1, so both samples share one bucket.
        add(119_999, iwan, MetricType.LATENCY, 21)
        // The open bucket shows only while nothing is closed, and only when asked for.
        assertNull(tracker.snapshot(false, srActive).first)
        assertEquals(listOf(1L), tracker.snapshot(true, srActive).first!!.windowMinutes)

        add(120_000, sr, MetricType.LATENCY, 40)
        add(121_000, sr, MetricType.FULL_PATH_RTT, 900)
        add(180_000, iwan, MetricType.LATENCY, 5)
        // At 180 000 the minute-3 bucket is open, and closed buckets exist, so only minutes 1 and
        // 2 are returned.
        val (snap, token) = tracker.snapshot(true, srActive)
        assertEquals(listOf(1L, 2L), snap!!.windowMinutes)
        // Minute 1 held 10 and 21, whose mean 15.5 is expected as 16; minute 2 had no iwan sample,
        // so it gives null.
        assertEquals(listOf(16, null), snap.iwan!!.servers.let { (it.single() as LatencyServer).latency })
        val entry = snap.sr!!.sites.single().let { (it as SrGroupMetricTs).sr.single() }
        assertEquals(listOf(null, 40), entry.latencyUs)
        // The full-path round trip is raised to at least the latency plus 1000.
        assertEquals(listOf(null, 1040), entry.fullPath!!.rtt)

        // A bucket closed after the snapshot survives its commit.
        add(240_000, iwan, MetricType.LATENCY, 7)
        // The token covers minutes 1 and 2 only; minute 3 closed after the snapshot, and the open
        // minute 4 stays hidden.
        tracker.dropStaleBuckets(token)
        assertEquals(listOf(3L), tracker.snapshot(false, srActive).first!!.windowMinutes)
    }

    @Test
    fun newSessionClearsAndActiveChangeDropsOldFullPath() {
        tracker.updateActive(1, srActive)
        add(60_000, iwan, MetricType.LATENCY, 10)
        add(120_000, iwan, MetricType.LATENCY, 11)
        // This token covers minute 1 of session 1.
        val (_, oldToken) = tracker.snapshot(false, srActive)
        tracker.updateActive(2, srActive)
        add(180_000, sr, MetricType.LATENCY, 30)
        add(180_500, sr, MetricType.FULL_PATH_RTT, 1900)
        // Dropping with the old session's token is expected to leave the new session's buckets
        // untouched.
        tracker.dropStaleBuckets(oldToken)
        // Leaving the route drops its full path from the open bucket, even when it comes back.
        tracker.updateActive(2, ActiveState(true, iwan))
        tracker.updateActive(2, srActive)
        add(240_000, iwan, MetricType.LATENCY, 12)
        // Minute 3 was still open when the active path changed, so its full-path sample is gone.
        val snap = tracker.snapshot(false, srActive).first!!
        // The old session's buckets are gone.
        assertEquals(listOf(3L), snap.windowMinutes)
        val entry = (snap.sr!!.sites.single() as SrGroupMetricTs).sr.single()
        assertEquals(listOf(30), entry.latencyUs)
        assertNull(entry.fullPath)
    }
}
