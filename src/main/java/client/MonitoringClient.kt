package client

import app.auth.AuthenticationFailedCreator
import auth.support.AuthUtils
import auth.support.parseAttribute
import protocol.Attribute
import protocol.AuthMethod

/**
 * The session's two codecs, told apart by [kind]: 16 is the payload cipher (the session's `cipher`),
 * 18 the TLV attribute codec. The cipher XORs the payload with the session token (big-endian,
 * repeated) when the agreed method is XOR, and leaves it as it is for NONE.
 */
class MonitoringClient @JvmOverloads constructor(
    private val kind: Int,
    private val method: AuthMethod = AuthMethod.NONE,
    private val token: Int = 0
) : AuthenticationFailedCreator {

    override fun encryptionMethod(): AuthMethod = method

    override fun encrypt(data: ByteArray): ByteArray = transform(data)

    override fun decrypt(data: ByteArray): ByteArray = transform(data)

    private fun transform(data: ByteArray): ByteArray {
        if (method != AuthMethod.XOR) return data
        return ByteArray(data.size) { i -> (data[i].toInt() xor (token ushr (24 - 8 * (i % 4)))).toByte() }
    }

    /** Reads a chain of TLV attributes to its end. */
    fun parseAttributes(data: ByteArray): ArrayList<Attribute> {
        val attributes = ArrayList<Attribute>()
        var offset = 0
        while (offset < data.size) {
            val (attribute, next) = AuthUtils.parseAttribute(data, offset)
            attributes.add(attribute)
            offset = next
        }
        return attributes
    }

    companion object {
        /** The big-endian value of a 1-, 2- or 4-byte attribute. */
        @JvmStatic
        fun readInt(attribute: Attribute): Int {
            val value = attribute.value
            return when (value.size) {
                1 -> value[0].toInt() and 0xff
                2 -> ((value[0].toInt() and 0xff) shl 8) or (value[1].toInt() and 0xff)
                4 -> java.nio.ByteBuffer.wrap(value).int
                else -> throw IllegalArgumentException("Invalid integer attribute size: ${value.size}")
            }
        }

        /** The dotted IPv4 address in the first 4 bytes, or null when the value is shorter. */
        @JvmStatic
        fun readAddress(attribute: Attribute): String? {
            val value = attribute.value
            if (value.size < 4) return null
            return (0 until 4).joinToString(".") { (value[it].toInt() and 0xff).toString() }
        }
    }
}
