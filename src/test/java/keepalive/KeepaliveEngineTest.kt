/*
 * Runs the keepalive engine against a local KeepaliveServer and checks what each report carries
 * and when its metrics are dropped. store() collects every logged message, saves a config whose
 * keepalive endpoint and credentials match the server, gives the store and its engine a
 * NetworkStats driven by clock(), and reloads. connect() then moves the controller, which Koin
 * serves, to Connected, and the tests poll until enough reports have arrived. clock() reads how
 * many reports the server has seen, so time only moves on as reports arrive. Koin is started
 * before each test; close() stops it and shuts down the scope and the server.
 */
package keepalive

import app.vpn2.VpnConnectionController
import org.junit.Before
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RuntimeEnvironment
import tunnel.TunnelHandle
import keepaliveserver.KeepaliveServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.jsonPrimitive
import logging.ErrorMessageLocalizer
import logging.Logger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import vpn.state.Connected
import vpn.state.IwanMode
import vpn.state.ServerInfo
import vpn.bridge.CacheFactory
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class KeepaliveEngineTest {
    private val server = KeepaliveServer("tok", "app1", "s3cret")
    /**
     * Work on Dispatchers.Default runs off the test thread, which is why the tests poll instead of
     * waiting on a result.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The logger adds from other threads while the test thread reads with any and none, so a
     * copy-on-write list keeps those reads from failing on concurrent change.
     */
    private val logged = CopyOnWriteArrayList<String>()
    // Report k is built in minute k + 1, and the send of report 1 fails with 404.
    private fun clock(): Long {
        if (server.reports.size == 1) server.failNext(404, 1)
        // With no report yet this gives 60 000 ms, minute 1; after one report it gives 120 000,
        // minute 2.
        return 60_000L * (server.reports.size + 1)
    }

    @After
    fun close() {
        // Koin must be stopped here because the next test's startKoin fails while a context is
        // still running.
        stopKoin()
        scope.cancel()
        server.close()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val controller = VpnConnectionController(app, null)

    @Before
    fun koin() {
        // Koin serves the same controller instance that connect() moves to Connected.
        startKoin { modules(module { single { controller } }) }
    }

    /**
     * Server id "7" and the final 35 are what the first report must carry as server_id and
     * latency_ms.
     */
    private fun connect() = controller.transitionState(
        Connected(IwanMode(ServerInfo("7", "seven", "gw", "127.0.0.1", 4433, null)), 1L, "10.0.0.2", 35))

    private fun store(): MetricsSessionStore {
        // Every message is kept in logged, which replyActionsAreReported matches and the
        // awaitReports failure text prints.
        ErrorMessageLocalizer.logger.plant(object : Logger(2) {
            override fun write(priority: Int, tag: String?, message: String, t: Throwable?) {
                logged.add(message)
            }
        })
        MetricsSessionStore.saveConfig(app, mapOf(
            "domain" to "corp",
            "keepalive" to mapOf("endpoint" to server.url("/keepalive"), "interval" to 1),
            "credentials" to mapOf("access_token" to "tok", "app_id" to "app1", "app_secret" to "s3cret"),
        ))
        val store = MetricsSessionStore(app, scope)
        store.statusCallback = KeepaliveCallback(app)
        val handle = TunnelHandle(app, store)
        val stats = NetworkStats(handle, CacheFactory(2, handle), handle) { clock() }
        store.networkStats = stats
        store.engine!!.networkStats = stats
        store.engine!!.checkDelayMs = 100
        // reload is a suspend call, so it runs to completion here before the test connects.
        runBlocking { store.reload() }
        return store
    }

    private fun awaitReports(n: Int) {
        val end = System.currentTimeMillis() + 10_000
        // The loop polls every 5 ms for up to 10 s, then asserts; on failure, the message shows
        // the report count and all logged lines.
        while (server.reports.size < n && System.currentTimeMillis() < end) Thread.sleep(5)
        assertTrue("${server.reports.size} reports, wanted $n: $logged", server.reports.size >= n)
    }

    /**
     * The result is the window_minutes list of report i, read as longs.
     */
    private fun windows(i: Int) = KeepaliveJson.json.parseToJsonElement(server.reports[i].body).jsonObject["path_metrics_ts"]!!
        .jsonObject["window_minutes"]!!.jsonArray.map { it.jsonPrimitive.long }

    @Test
    fun metricsAreCommittedOnlyAfterASuccessfulSend() {
        val engine = store().engine!!
        connect()
        awaitReports(1)
        assertEquals(listOf(1L), windows(0))
        // The connected server and the latency its sign-in measured.
        val body = KeepaliveJson.json.parseToJsonElement(server.reports[0].body).jsonObject
        assertEquals("7", body["server_id"]!!.jsonPrimitive.content)
        val latency = body["path_metrics_ts"]!!.jsonObject["iwan"]!!.jsonObject["servers"]!!.jsonArray.single()
        assertEquals(35, latency.jsonObject["latency_ms"]!!.jsonArray.single().jsonPrimitive.int)
        awaitReports(4)
        runBlocking { engine.stop() }
        // The bucket of minute 1 closed before the failed send is sent again, and dropped after the success.
        assertEquals(listOf(1L), windows(1))
        // Minute 1 appears here alongside minute 2, so the failed send committed nothing; minute 3
        // standing alone in the next report shows that the success dropped both.
        assertEquals(listOf(1L, 2L), windows(2))
        assertEquals(listOf(3L), windows(3))
        assertTrue(server.reports.all { it.accepted })
    }

    @Test
    fun replyActionsAreReported() {
        // sr_update and device_binding ask for action, while posture reports updated false and
        // should raise no event.
        server.setReply("""{"sr_update":{"updated":true,"version":"v9","hash":"h1"},"device_binding":{"action":"revoke","reason":"lost"},"posture":{"updated":false,"version":"p"}}""")
        val engine = store().engine!!
        connect()
        awaitReports(1)
        val end = System.currentTimeMillis() + 5_000
        // The loop polls for up to 5 s until the sr_config event is logged; the checks after
        // stop() then read the whole log.
        while (logged.none { it.startsWith("Keepalive event sr_config") } && System.currentTimeMillis() < end) Thread.sleep(5)
        runBlocking { engine.stop() }
        assertTrue(logged.toString(), logged.any { it == "Keepalive event device_binding_revoke [action=revoke, reason=lost]" })
        assertTrue(logged.any { it == "Keepalive event sr_config_updated [version=v9, hash=h1, source=keepalive]" })
        assertTrue(logged.none { it.startsWith("Keepalive event posture_config_updated") })
    }
}
