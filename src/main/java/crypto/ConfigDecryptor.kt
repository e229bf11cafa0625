package crypto

import android.content.Context
import app.crypto.AesGcmKey
import com.google.crypto.tink.subtle.Hkdf
import java.io.File
import javax.crypto.Cipher

/**
 * Decrypts a configuration file: `nonce (12 bytes) ‖ AES-256-GCM ciphertext ‖ tag (16 bytes)`, with the
 * key HKDF-SHA256(ikm = domain, salt = version, info = serviceType, 32 bytes), all UTF-8, no associated data.
 */
class ConfigDecryptor(private val context: Context) {

    /** Returns the decrypted UTF-8 text, or null when the file can't be read or doesn't decrypt with this key. */
    fun decrypt(filePath: String, domain: String, serviceType: String, version: String): String? = try {
        val bytes = File(filePath).readBytes()
        val key = AesGcmKey(deriveKey(domain, serviceType, version))
        val cipher = AesGcmKey.cipher.get()
        cipher.init(Cipher.DECRYPT_MODE, key.key, AesGcmKey.createParameterSpec(bytes.copyOfRange(0, NONCE_SIZE)))
        String(cipher.doFinal(bytes, NONCE_SIZE, bytes.size - NONCE_SIZE), Charsets.UTF_8)
    } catch (e: Exception) {
        null
    }

    companion object {
        const val NONCE_SIZE = 12
        const val TAG_SIZE = 16

        @JvmStatic
        fun deriveKey(domain: String, serviceType: String, version: String): ByteArray =
            Hkdf.computeHkdf("HMACSHA256", domain.toByteArray(), version.toByteArray(), serviceType.toByteArray(), 32)
    }
}
