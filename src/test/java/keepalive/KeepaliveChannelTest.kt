package keepalive

import com.talvirel.unimobile.MainActivity
import com.talvirel.unimobile.vpn.MobileVpnService
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import keepaliveserver.KeepaliveServer
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testdata.ServerListFiles
import vpn.state.Connected
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import testdata.await
import testdata.call
import testdata.loopbackGateway

/** Keepalive reports of a live connection, configured through the Flutter channel as Dart would. */
@RunWith(RobolectricTestRunner::class)
class KeepaliveChannelTest {
    @get:Rule val tmp = TemporaryFolder()
    private val gateway = loopbackGateway()
    private val endpoint = KeepaliveServer("tok", "app1", "s3cret")
    private lateinit var dart: DartExecutor

    @After
    fun tearDown() {
        gateway.close()
        endpoint.close()
    }

    private fun call(method: String, args: Any? = null) = dart.call("mobile_client/methods", method, args)

    @Test
    fun aConnectionSendsSignedReportsWithItsLatencyUntilCleared() {
        dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor
        dart.invokeMethod("mobile_client/init", "initialize", null, object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun error(code: String?, message: String?, details: Any?) {}
            override fun notImplemented() {}
        })
        val list = ServerListFiles.write(tmp.newFile().toPath(), """{"servers": [{"id": "1", "name": "Loopback",
            "hostname": "127.0.0.1", "address": "127.0.0.1", "port": ${gateway.port()}}], "sr_groups": []}""")
        call("reloadServerList", mapOf("domain" to ServerListFiles.DOMAIN, "version" to "1", "file_path" to list.toString()))
        val config = mapOf(
            "domain" to "corp", "device_id" to "dev1",
            "keepalive" to mapOf("endpoint" to endpoint.url("/v3/keepalive"), "interval" to 1),
            "credentials" to mapOf("access_token" to "tok", "app_id" to "app1", "app_secret" to "s3cret"))
        call("login", mapOf("username" to "alice", "password" to "wonderland"))
        // The loopback gateway may answer the sign-in within the same millisecond, and a latency under 1 ms gives
        // the active server no sample: it answers after 300 ms, while this thread holds its lock.
        val held = CountDownLatch(1)
        thread { synchronized(gateway) { held.countDown(); Thread.sleep(300) } }
        held.await()
        assertEquals(true, call("connect", mapOf("server" to "1")))
        // The service of this test's application; an earlier test's may still stand in instance.
        await { MobileVpnService.instance?.application === RuntimeEnvironment.getApplication()
            && MobileVpnService.instance?.getKeepaliveManager()?.controller?.stateFlow?.value is Connected }
        // Checks every 100 ms instead of 30 s; the config given on the live connection starts the reports with it.
        MobileVpnService.instance!!.getKeepaliveManager()!!.engine!!.checkDelayMs = 100
        assertEquals(true, call("reloadKeepalive", config))

        await { endpoint.reports.any { "path_metrics_ts" in it.body } }
        val report = endpoint.reports.first { "path_metrics_ts" in it.body }
        assertTrue(endpoint.reports.all { it.accepted })
        val body = KeepaliveJson.json.parseToJsonElement(report.body).jsonObject
        assertEquals("1", body["server_id"]!!.jsonPrimitive.content)
        assertTrue(body["serverlist_version"]!!.jsonPrimitive.content.isNotEmpty())
        val iwan = body["path_metrics_ts"]!!.jsonObject["iwan"]!!.jsonObject
        assertEquals(1, iwan["active"]!!.jsonObject["server_id"]!!.jsonPrimitive.int)
        assertTrue(iwan["servers"]!!.jsonArray.single().jsonObject["latency_ms"]!!.jsonArray.single().jsonPrimitive.int >= 0)

        assertEquals(true, call("clearKeepalive"))
        // A report already on its way when the reports stop may still land.
        val settled = System.currentTimeMillis() + 500
        await { System.currentTimeMillis() > settled }
        val seen = endpoint.reports.size
        val until = System.currentTimeMillis() + 2_500
        await { System.currentTimeMillis() > until }
        assertEquals(seen, endpoint.reports.size)
    }
}
