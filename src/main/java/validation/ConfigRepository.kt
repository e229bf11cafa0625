package validation

import android.content.Context
import crypto.ConfigDecryptor
import java.io.File

/** Checks that a configuration file can be handed to [ConfigDecryptor]. */
class ConfigRepository(private val context: Context) {

    /** True when [filePath] is a readable file long enough to hold a nonce, a tag and some ciphertext. */
    fun isValidFile(filePath: String): Boolean {
        val file = File(filePath)
        return file.isFile && file.canRead() && file.length() > ConfigDecryptor.NONCE_SIZE + ConfigDecryptor.TAG_SIZE
    }
}
