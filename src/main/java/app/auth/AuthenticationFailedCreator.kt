package app.auth

import protocol.AuthMethod

/** A session's payload cipher: the encryption agreed at sign-in and the transform it applies. */
interface AuthenticationFailedCreator {
    fun encryptionMethod(): AuthMethod

    fun encrypt(data: ByteArray): ByteArray

    fun decrypt(data: ByteArray): ByteArray
}
