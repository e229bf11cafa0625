package app.vpn.config

import org.robolectric.RuntimeEnvironment
import android.app.Application
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import serverlist.ServerListServer
import testdata.ServerListFiles

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ServerListTest {
    @get:Rule val tmp = TemporaryFolder()

    private val controller = VpnConfigController(RuntimeEnvironment.getApplication())
    private val scope = controller.scope
    private val json = javaClass.getResource("/serverlist/serverlist.json")!!.readText()

    private fun reload(file: File, domain: String = ServerListFiles.DOMAIN) = runBlocking {
        controller.ConfigReloadTask(scope, ServerListFiles.SERVICE_TYPE, domain, ServerListFiles.VERSION, file.path)
    }

    private fun listFile(text: String = json) = ServerListFiles.write(tmp.newFile().toPath(), text).toFile()

    @Test
    fun reloadsTheFileAndSkipsItUnchanged() {
        val file = File(javaClass.getResource("/serverlist/serverlist.enc")!!.toURI())
        assertTrue(reload(file).isSuccess)
        assertEquals(listOf("1", "2"), controller.getManager().servers.map { it.id })
        assertEquals("10.77.0.20", controller.getManager().servers[1].configuredIp)
        val ingress = controller.getManager().srGroups.single().routes.single().ingress
        assertEquals("127.0.0.1:18443", "${ingress.host}:${ingress.port}")

        // The same bytes for the same domain are not decrypted again, even under another version.
        controller.clearServerList()
        assertTrue(runBlocking { controller.ConfigReloadTask(scope, "serverlist", ServerListFiles.DOMAIN, "2", file.path) }.isSuccess)
        assertTrue(controller.getManager().servers.isEmpty())
        // Another domain is not skipped (and its key doesn't open the file).
        assertTrue(reload(file, "other.test").isFailure)
    }

    @Test
    fun aFileThatFailsValidationOrDecryptionClearsTheList() {
        val good = listFile()
        val short = tmp.newFile().apply { writeBytes(ByteArray(20)) }
        val corrupted = tmp.newFile().apply { writeBytes(good.readBytes().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }) }
        for ((file, message) in listOf(short to "Configuration file validation failed", corrupted to "Failed to decrypt configuration file")) {
            assertTrue(reload(good).isSuccess)
            controller.lastVersion = null
            assertEquals(message, reload(file).exceptionOrNull()?.message)
            assertTrue(controller.getManager().servers.isEmpty() && controller.getManager().srGroups.isEmpty())
        }
    }

    @Test
    fun malformedJsonFailsAndIsNotTakenAsUnchanged() {
        assertTrue(reload(listFile()).isSuccess)
        val bad = listFile("{\"servers\": [{\"id\": \"1\"}")
        assertTrue(reload(bad).isFailure)
        assertNull(controller.lastVersion)
        assertNull(controller.lastServerState)
        assertEquals(2, controller.getManager().servers.size)
        assertTrue(reload(bad).isFailure)
    }

    @Test
    fun fetchesTheListFromTheProviderUrl() {
        val dir = tmp.newFolder()
        File(dir, "serverlist.json").writeText(json)
        ServerListServer.start(dir).use { server ->
            assertTrue(runBlocking { controller.ServerListUrlSetter(scope, "http://127.0.0.1:${server.port()}/missing.json") }.isSuccess)
            assertTrue(runBlocking { controller.getServers() }.exceptionOrNull()!!.message!!.contains("404"))
            runBlocking { controller.ServerListUrlSetter(scope, "http://127.0.0.1:${server.port()}/serverlist.json") }
            assertEquals(2, runBlocking { controller.getServers() }.getOrThrow().size)
            assertEquals(7, runBlocking { controller.getSrGroups() }.getOrThrow().single().id)
        }
    }
}
