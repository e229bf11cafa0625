package app.vpn2

import app.auth.AuthCoroutine
import app.auth.AuthResult
import app.auth.AuthSession
import app.net.AddressProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import protocol.AuthMethod

/** Signs in at an SR entry's ingress with the stored credentials; the entry's id goes out as the LINK. */
class AuthHandler(private val session: AuthSession, private val userName: String, private val password: String) {
    suspend fun authenticate(socket: AddressProvider, entry: ProtocolInput, mtu: Int, interfaceName: String?): AuthResult =
        withContext(Dispatchers.IO) {
            AuthCoroutine(session, userName, password, AuthMethod.XOR, socket.udpSocket, true, mtu.toShort(), entry.id,
                entry.ingress.host, false, null, true, null).invoke(this)
        }
}
