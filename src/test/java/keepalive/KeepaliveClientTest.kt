/*
 * These tests run KeepaliveClient.sendWithRetry against a local KeepaliveServer, which checks the
 * token, app id and secret and records every request it receives. The client's callback adds each
 * retry number to retries, so the tests can count resends. One test builds path metrics through a
 * PathMetricsTracker with a controlled clock and checks they reach the body. Another goes through
 * status codes that stop or trigger retries, and the last checks that a malformed part of the
 * response is dropped while the rest is decoded.
 */
package keepalive

import app.keepalive.KeepaliveClient
import com.talvirel.unimobile.keepalive.HttpStatusError
import com.talvirel.unimobile.keepalive.UnauthorizedError
import keepaliveserver.KeepaliveServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class KeepaliveClientTest {
    private val server = KeepaliveServer("tok", "app1", "s3cret")
    private val retries = mutableListOf<Int>()
    /**
     * The callback receives a number for each resend. A request that succeeds first time leaves
     * the list empty.
     */
    private val client = KeepaliveClient { retries.add(it) }

    @After
    fun close() = server.close()

    /**
     * Decoded from JSON so the credentials go through their own serializer; only the token differs
     * between tests.
     */
    private fun credentials(token: String) = KeepaliveJson.json.decodeFromString(
        AuthCredentials.Companion.serializer(),
        """{"access_token":"$token","app_id":"app1","app_secret":"s3cret"}"""
    )

    private fun request(stats: PathMetricsSnapshot? = null) =
        KeepaliveRequest("corp", "android", "oem", "dev1", "7", "", null, stats)

    @Test
    fun reportReachesEndpointSignedWithItsMetrics() = runBlocking {
        var now = 120_000L
        // The tracker reads the time through this lambda, so the test chooses the instant of each
        // bucket rotation.
        val tracker = PathMetricsTracker { now }
        val key = PathKey(PathKind.IWAN, 7, 0, 0)
        tracker.updateActive(1, ActiveState(true, key))
        tracker.rotateBucket()
        tracker.currentBucket.add(Sample(key, MetricType.LATENCY, 42))
        now = 180_000L
        tracker.rotateBucket()
        // snapshot returns a pair, and its first part is the metrics placed in the request.
        val stats = tracker.snapshot(false, ActiveState(true, key)).first

        client.sendWithRetry(server.url("/keepalive?b=2&a=x+y"), credentials("tok"), request(stats))

        // Exactly one accepted request must arrive with API version header 3. Its body carries the
        // window length, active server 7 and the single 42 ms latency sample.
        val report = server.reports.single()
        assertTrue(report.accepted)
        assertEquals(listOf("3"), report.headers["X-mobile-api-version"])
        val ts = KeepaliveJson.json.parseToJsonElement(report.body).jsonObject["path_metrics_ts"]!!.jsonObject
        assertEquals(2L, ts["window_minutes"]!!.jsonArray.single().jsonPrimitive.long)
        val iwan = ts["iwan"]!!.jsonObject
        assertEquals(7, iwan["active"]!!.jsonObject["server_id"]!!.jsonPrimitive.int)
        assertEquals(42, iwan["servers"]!!.jsonArray.single().jsonObject["latency_ms"]!!.jsonArray.single().jsonPrimitive.int)
        assertTrue(retries.isEmpty())
    }

    @Test
    fun unauthorizedIsNotRetriedWhileServerErrorsAre() = runBlocking {
        try {
            // A 401 fails at once with UnauthorizedError after one request, and retries stays
            // empty.
            client.sendWithRetry(server.url("/keepalive"), credentials("wrong"), request())
            fail("401 must fail")
        } catch (e: UnauthorizedError) {
        }
        assertEquals(1, server.reports.size)
        assertTrue(retries.isEmpty())

        // One 503 and then success: two more requests bring the count from 1 to 3, and the
        // callback reports retry 1.
        server.failNext(503, 1)
        client.sendWithRetry(server.url("/keepalive"), credentials("tok"), request())
        assertEquals(3, server.reports.size)
        assertEquals(listOf(1), retries)

        // Three 503s in a row use up the attempts. Three more requests bring the total to 6, the
        // callback reports retries 1 and 2, and HttpStatusError carries 503.
        server.failNext(503, 3)
        try {
            client.sendWithRetry(server.url("/keepalive"), credentials("tok"), request())
            fail("three 503s must fail")
        } catch (e: HttpStatusError) {
            assertEquals(503, e.statusCode)
        }
        assertEquals(6, server.reports.size)

        // A 404 is not retried: one more request makes 7, and retries stays at 1, 1, 2.
        server.failNext(404, 1)
        try {
            client.sendWithRetry(server.url("/keepalive"), credentials("tok"), request())
            fail("404 must fail")
        } catch (e: HttpStatusError) {
            assertEquals(404, e.statusCode)
        }
        assertEquals(7, server.reports.size)
        assertEquals(listOf(1, 1, 2), retries)
    }

    @Test
    fun malformedSrUpdateIsIgnoredAndTheRestKept() = runBlocking {
        // The updated field of sr_update has the wrong type and extra is an unknown key. The
        // response still decodes, with srUpdate null and device_binding kept.
        server.setReply("""{"sr_update":{"updated":"maybe"},"device_binding":{"action":"revoke"},"extra":1}""")
        val resp = client.sendWithRetry(server.url("/keepalive"), credentials("tok"), request())
        assertNull(resp.srUpdate)
        assertEquals("revoke", resp.deviceBinding!!.action)
    }
}
