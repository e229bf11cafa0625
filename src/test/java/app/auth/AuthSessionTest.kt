/*
 * Exercises AuthSession's sign-in, close, ping, request building and packet parsing against a
 * loopback gateway and one UDP socket, both made for each test and closed after it. Signed packets
 * are an 8-byte header, a 16-byte signature, then attributes; several tests change or append one
 * byte to show each check rejecting it.
 */
package app.auth

import auth.support.AuthUtils
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import protocol.AuthMethod
import protocol.DecodedPacket
import protocol.PacketHeader
import protocol.PacketType
import protocol.ProtocolState
import testdata.loopbackGateway

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AuthSessionTest {
    /**
     * The key context must match the one signIn passes; the pool's first address, both DNS servers
     * and the MTU are what the first test expects back.
     */
    private val gateway = loopbackGateway("key_context" to "srv-1", "pool" to "10.66.0.10-10.66.0.11", "dns" to "10.66.0.1,10.66.0.2",
        "mtu" to "1380")
    private val socket = DatagramSocket()

    @After
    fun tearDown() {
        socket.close()
        gateway.close()
    }

    /**
     * Hands runBlocking's continuation to authenticate so the suspending sign-in can be awaited
     * here; user, requested MTU 1400 and key context are fixed, only the password varies.
     */
    private fun signIn(session: AuthSession, password: String): AuthResult = runBlocking {
        suspendCoroutineUninterceptedOrReturn { continuation ->
            AuthSession.authenticate(session, socket, "alice", password, 1400.toShort(), null, true, "srv-1", continuation, 0)
        }
    }

    @Test
    fun signInTakesTheAssignedSessionAndClosesIt() {
        val session = AuthSession("127.0.0.1", gateway.port())
        val result = signIn(session, "wonderland")

        val assigned = gateway.session("alice")
        assertTrue(result.message, result.success)
        assertEquals(assigned.sessionId.toUShort(), result.sessionId)
        assertEquals(assigned.token.toUInt(), result.token)
        assertTrue(result.latencyMs!! >= 0)
        assertEquals(Pair(assigned.sessionId.toUShort(), assigned.token.toUInt()), session.state.sessionInfo())
        assertTrue(session.isDataState())
        assertEquals("10.66.0.10", session.getIp())
        // 1380 comes from the gateway, not the requested 1400; the gateway address is the first
        // DNS entry.
        assertEquals(1380, session.mtu)
        assertEquals("10.66.0.1", session.getGateway())
        assertEquals("10.66.0.2", session.getDns2())
        assertEquals(AuthMethod.XOR, session.cipher.encryptionMethod())
        val packet = byteArrayOf(1, 2, 3, 4, 5)
        assertArrayEquals(packet, session.cipher.decrypt(session.cipher.encrypt(packet)))

        // The state is CLOSED once sendClose returns, but the gateway handles the close on its
        // own, so its events are polled for up to two seconds.
        AuthSession.sendClose(session)
        assertEquals(ProtocolState.CLOSED, session.state.current)
        val deadline = System.currentTimeMillis() + 2000
        while ("CLOSE alice" !in gateway.events && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertTrue(gateway.events.toString(), "CLOSE alice" in gateway.events)
        assertNull(gateway.session("alice"))
    }

    @Test
    fun wrongPasswordIsRejectedWithTheMappedCode() {
        val session = AuthSession("127.0.0.1", gateway.port())
        val result = signIn(session, "looking-glass")

        assertFalse(result.success)
        assertEquals(2105, result.errorCode)
        assertEquals("Authentication failed, Invalid password (BAD PASSWORD)", result.message)
        assertTrue(AuthSession.isInvalidCredentials(session, result.message))
        assertFalse(session.isDataState())
        // A keyword found earlier in the table wins: "FAIL" maps to 2116 before "PASS" is looked at.
        assertEquals(2116, AuthSession.parseErrorCode(" pass check failed "))
        // Text with no keyword of the table falls back to 2999.
        assertEquals(2999, AuthSession.parseErrorCode("quota"))
    }

    @Test
    fun pingReplyIsValidated() {
        // Token -1 is 0xffffffff, the value the reply must carry.
        val request = AuthUtils.computeSignature(PacketHeader(PacketType.PING, AuthMethod.NONE, -1, -1), ByteArray(0))
        socket.soTimeout = 2000
        socket.send(DatagramPacket(request, request.size, InetAddress.getLoopbackAddress(), gateway.port()))
        val reply = DatagramPacket(ByteArray(64), 64)
        socket.receive(reply)
        val response = reply.data.copyOf(reply.length)

        AuthSession.validatePingResponse(response)
        // Byte 23 is the last signature byte after the 8-byte header.
        val forged = response.copyOf().also { it[23] = (it[23] + 1).toByte() }
        assertRejected("Ping response signature verification failed") { AuthSession.validatePingResponse(forged) }
        assertRejected("Invalid ping response size: expected 24 bytes, got 25") { AuthSession.validatePingResponse(response + 0) }
        // Correctly signed but with token 7, so only the token check fails.
        val otherToken = AuthUtils.computeSignature(PacketHeader(PacketType.PING_RESPONSE, AuthMethod.NONE, -1, 7), ByteArray(0))
        assertRejected("Invalid ping response Token: expected 0xffffffff, got 0x7") { AuthSession.validatePingResponse(otherToken) }
    }

    @Test
    fun openIsSignedAndCarriesTheEncryptedPassword() {
        val session = AuthSession("127.0.0.1", gateway.port())
        val open = AuthSession.buildAuthRequest(session, "alice", "wonderland", 1400, AuthMethod.XOR, null, 0x01020304, "srv-1") as ByteArray

        val header = open.copyOf(8)
        // The signature is MD5 of the header plus "mw"; changing byte 8, the first signature byte,
        // must fail the checksum.
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(header + "mw".toByteArray()), open.copyOfRange(8, 24))
        assertTrue(AuthUtils.isValidChecksum(AuthUtils.parseHeader(open), open))
        assertFalse(AuthUtils.isValidChecksum(AuthUtils.parseHeader(open), open.copyOf().also { it[8] = (it[8] + 1).toByte() }))
        val attributes = session.attributeCodec.parseAttributes(open.copyOfRange(24, open.size))
        // The key is MD5 of "SALT", user name and key context; the password, zero-padded to 16
        // bytes, is one AES-ECB block in the third attribute.
        val key = MessageDigest.getInstance("MD5").digest("SALTalicesrv-1".toByteArray())
        val aes = Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES")) }
        assertArrayEquals(aes.doFinal("wonderland".toByteArray().copyOf(16)), attributes[2].value)
        // The last attribute holds 01 02 03 04, the 0x01020304 passed above.
        assertEquals(listOf(4, 3, 2, 1), attributes.last().value.reversed().map { it.toInt() })
        // Data packets carry no signature.
        assertEquals(11, AuthUtils.computeSignature(PacketHeader(PacketType.DATA, AuthMethod.NONE, 1, 2), ByteArray(3)).size)
    }

    @Test
    fun malformedPacketsAreNotTakenForAnAnswer() {
        val session = AuthSession("127.0.0.1", 9)
        val receiver = DatagramSocket(0, InetAddress.getLoopbackAddress()).apply { soTimeout = 2000 }
        receiver.use {
            // An unknown type 0x7f, a packet shorter than the header and a signed OPEN_ACK with a
            // signature byte zeroed must each give null.
            for (bad in listOf(byteArrayOf(0x7f, 0, 0, 0, 0, 0, 0, 0), byteArrayOf(1, 0, 0), AuthUtils.computeSignature(PacketHeader(PacketType.OPEN_ACK, AuthMethod.NONE, 1, 1), ByteArray(0)).also { it[9] = 0 })) {
                socket.send(DatagramPacket(bad, bad.size, InetAddress.getLoopbackAddress(), receiver.localPort))
                assertNull(AuthSession.receivePacket(session, receiver))
            }
        }
        val header = PacketHeader(PacketType.OPEN_ACK, AuthMethod.NONE, 1, 1)
        // Bytes 8 to 26 are the signature then type 0x04 with length 1, which the expected message
        // shows is refused for being below 2.
        val badTlv = AuthUtils.computeSignature(header, byteArrayOf(0x04, 0x01)).copyOfRange(8, 26)
        val result = AuthSession.handleAuthResponse(session, DecodedPacket(header, badTlv), 5, null)
        assertFalse(result.success)
        assertEquals("Failed to process OPENACK packet: Invalid TLV length: 1 (must be >= 2)", result.message)
    }

    @Test
    fun fragmentsAreReassembledInIndexOrder() {
        // The int 77, then a little-endian word: last flag in bit 0, index from bit 2, data size
        // from bit 15; index 1, last, 3 bytes gives 1 | 4 | 98304 = 98309.
        fun fragment(index: Int, last: Int, data: ByteArray) = java.nio.ByteBuffer.allocate(8 + data.size)
            .putInt(77).putInt(Integer.reverseBytes(last or (index shl 2) or (data.size shl 15))).put(data).array()
        val buffer = PermissionDeniedCreator()

        // The last fragment comes first, so null until index 0 arrives; then the parts join in
        // index order.
        assertNull(buffer.reassemble(AuthUtils.parseFragment(fragment(1, 1, byteArrayOf(3, 4, 5)))))
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5), buffer.reassemble(AuthUtils.parseFragment(fragment(0, 0, byteArrayOf(1, 2)))))
    }

    /**
     * Only an IllegalArgumentException with exactly this message passes; the AssertionError from
     * fail is not caught, so an accepted input fails the test.
     */
    private fun assertRejected(message: String, block: () -> Unit) {
        try {
            block()
            fail("accepted")
        } catch (e: IllegalArgumentException) {
            assertEquals(message, e.message)
        }
    }
}
