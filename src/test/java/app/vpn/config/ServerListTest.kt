/*
 * Exercises how VpnConfigController loads a server list file and hands its servers and SR groups
 * to its manager. It does this both through the Flutter method channel and by calling
 * ConfigReloadTask directly. Files come from test resources or are written by
 * ServerListFiles.write into a temporary folder. reload runs the suspend task under runBlocking
 * with the shared domain and version. The tests cover a good load, skipping bytes already applied,
 * clearing both lists when validation or decryption fails, malformed JSON that keeps the held list
 * but unsets the last version, and fetching the list over HTTP from a loopback server.
 */
package app.vpn.config

import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.talvirel.unimobile.MainActivity
import io.flutter.plugin.common.MethodChannel
import serverlist.ServerListServer
import testdata.ServerListFiles

@RunWith(RobolectricTestRunner::class)
class ServerListTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * JUnit creates a new test instance for each test method, so this controller, and whatever it
     * holds, does not carry over from one test to the next.
     */
    private val controller = VpnConfigController(RuntimeEnvironment.getApplication())
    private val scope = controller.scope
    /**
     * The plain JSON list from test resources. listFile passes it through ServerListFiles.write
     * into a new temporary file, and that file is then fed to the reload task.
     */
    private val json = javaClass.getResource("/serverlist/serverlist.json")!!.readText()

    /**
     * Blocks the test thread until the suspend task finishes and returns its Result. The default
     * domain is the one whose key opens the resource files; the other.test case shows that a
     * different domain fails.
     */
    private fun reload(file: File, domain: String = ServerListFiles.DOMAIN) = runBlocking {
        controller.ConfigReloadTask(scope, ServerListFiles.SERVICE_TYPE, domain, ServerListFiles.VERSION, file.path)
    }

    private fun listFile(text: String = json) = ServerListFiles.write(tmp.newFile().toPath(), text).toFile()

    @Test
    fun reloadServerListOnTheChannelThenReadsBothLists() {
        // Starts MainActivity under Robolectric and takes its Dart executor, so each call arrives
        // on the channel as a call from Dart would.
        val dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor
        // Records the reply as a list: ["success", result], [code, message] or ["notImplemented"].
        // reply is read as soon as invokeMethod returns, so an answer given later on another
        // thread would leave the empty list.
        fun call(method: String, args: Any? = null): List<Any?> {
            var reply: List<Any?> = emptyList()
            // initialize goes to the init channel, and every other method goes to the methods
            // channel.
            dart.invokeMethod(if (method == "initialize") "mobile_client/init" else "mobile_client/methods", method, args, object : MethodChannel.Result {
                override fun success(result: Any?) { reply = listOf("success", result) }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = listOf(errorCode, errorMessage) }
                override fun notImplemented() { reply = listOf("notImplemented") }
            })
            return reply
        }
        call("initialize")
        val file = File(javaClass.getResource("/serverlist/serverlist.enc")!!.toURI()).path
        val args = mapOf("domain" to ServerListFiles.DOMAIN, "version" to ServerListFiles.VERSION, "file_path" to file)
        assertEquals(listOf("success", true), call("reloadServerList", args))
        assertEquals(listOf("1", "2"), (call("getServers")[1] as List<*>).map { (it as Map<*, *>)["id"] })
        val group = (call("getSRGroups")[1] as List<*>).single() as Map<*, *>
        assertEquals(listOf(7, "Loopback SR", 71), listOf(group["id"], group["name_en"], ((group["sr"] as List<*>).single() as Map<*, *>)["id"]))
        // A corrupted file answers an error and leaves both lists empty.
        val corrupted = tmp.newFile().apply { writeBytes(File(file).readBytes().also { it[20] = (it[20] + 1).toByte() }) }
        // Byte 20 of the copy was raised by one (toByte wraps 127 to -128). The channel refuses
        // the altered file with the code HTTP_ERROR rather than success.
        assertEquals("HTTP_ERROR", call("reloadServerList", args + ("file_path" to corrupted.path))[0])
        assertEquals(listOf("success", emptyList<Any>()), call("getServers"))
        assertEquals(listOf("success", emptyList<Any>()), call("getSRGroups"))
        // The file applied before is applied again, not skipped as unchanged.
        assertEquals(listOf("success", true), call("reloadServerList", args))
        assertEquals(listOf("1", "2"), (call("getServers")[1] as List<*>).map { (it as Map<*, *>)["id"] })
    }

    @Test
    fun reloadsTheFileAndSkipsItUnchanged() {
        val file = File(javaClass.getResource("/serverlist/serverlist.enc")!!.toURI())
        assertTrue(reload(file).isSuccess)
        // Server ids come back in the order the file lists them.
        assertEquals(listOf("1", "2"), controller.getManager().servers.map { it.id })
        assertEquals("10.77.0.20", controller.getManager().servers[1].configuredIp)
        val ingress = controller.getManager().srGroups.single().routes.single().ingress
        assertEquals("127.0.0.1:18443", "${ingress.host}:${ingress.port}")

        // The same bytes for the same domain are not decrypted again, even under another version.
        controller.getManager().clear()
        // The manager was emptied by hand just before, so a success that leaves it empty shows the
        // file was not parsed again.
        assertTrue(runBlocking { controller.ConfigReloadTask(scope, "serverlist", ServerListFiles.DOMAIN, "2", file.path) }.isSuccess)
        assertTrue(controller.getManager().servers.isEmpty())
        // Another domain is not skipped (and its key doesn't open the file).
        assertTrue(reload(file, "other.test").isFailure)
    }

    @Test
    fun aFileThatFailsValidationOrDecryptionClearsTheList() {
        val good = listFile()
        // Twenty zero bytes get the validation message, while the good file with its last byte
        // changed gets the decryption message instead.
        val short = tmp.newFile().apply { writeBytes(ByteArray(20)) }
        val corrupted = tmp.newFile().apply { writeBytes(good.readBytes().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }) }
        for ((file, message) in listOf(short to "Configuration file validation failed", corrupted to "Failed to decrypt configuration file")) {
            // Each round starts with a good reload, so the empty lists afterwards show that the
            // failure cleared two full lists rather than finding them already empty.
            assertTrue(reload(good).isSuccess)
            assertEquals(2, controller.getManager().servers.size)
            assertEquals(message, reload(file).exceptionOrNull()?.message)
            assertTrue(controller.getManager().servers.isEmpty() && controller.getManager().srGroups.isEmpty())
        }
    }

    @Test
    fun malformedJsonFailsAndIsNotTakenAsUnchanged() {
        assertTrue(reload(listFile()).isSuccess)
        val bad = listFile("{\"servers\": [{\"id\": \"1\"}")
        assertTrue(reload(bad).isFailure)
        // The failed parse leaves lastVersion and lastServiceType null. The second reload of the
        // same bad file is therefore tried again and fails, while the two servers from the good
        // file stay in place.
        assertNull(controller.lastVersion)
        assertNull(controller.lastServiceType)
        assertEquals(2, controller.getManager().servers.size)
        assertTrue(reload(bad).isFailure)
    }

    @Test
    fun fetchesTheListFromTheProviderUrl() {
        val dir = tmp.newFolder()
        File(dir, "serverlist.json").writeText(json)
        // ServerListServer serves the folder on a loopback port, and use closes it even when an
        // assertion fails.
        ServerListServer.start(dir).use { server ->
            assertTrue(runBlocking { controller.ServerListUrlSetter(scope, "http://127.0.0.1:${server.port()}/missing.json") }.isSuccess)
            // Setting a URL to a missing file still succeeds; the 404 only shows up when
            // getServers fetches it.
            assertTrue(runBlocking { controller.getServers() }.exceptionOrNull()!!.message!!.contains("404"))
            runBlocking { controller.ServerListUrlSetter(scope, "http://127.0.0.1:${server.port()}/serverlist.json") }
            // Both lists are read from the fetched JSON: two servers, and one SR group with id 7.
            assertEquals(2, runBlocking { controller.getServers() }.getOrThrow().size)
            assertEquals(7, runBlocking { controller.getSrGroups() }.getOrThrow().single().id)
        }
    }
}
