/*
 * Collects helpers reached through AuthUtils' companion: a binary packet codec, redirect-URI and
 * JSON utilities, and Android view, locale and color-resource compatibility shims. Incoming bytes
 * go through parseHeader for the 8-byte header, then splitSignature and verifySignature, while
 * computeSignature assembles outgoing bytes; parseFragment and parseAttribute decode fragment
 * framing and TLV attributes. The companion keeps process-wide flags that record a failed API or
 * reflection lookup so it is attempted only once, plus @JvmStatic wrappers that expose the
 * extension functions as statics. The color-state-list cache and its lock are file-level, so every
 * caller shares them.
 */
package auth.support

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Base64
import android.util.SparseArray
import android.util.TypedValue
import android.util.Xml
import android.view.View
import android.view.ViewGroup
import app.auth.PacketMessage
import app.wecom.auth.AuthCancelled
import app.wecom.auth.AuthFailed
import app.wecom.auth.AuthSuccess
import echo.EchoHeader
import echo.EchoReply
import echo.SrmonPacket
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.lang.reflect.Field
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Arrays
import java.util.Collections
import java.util.WeakHashMap
import kotlin.reflect.KClass
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import protocol.Attribute
import protocol.AttributeType
import protocol.AuthMethod
import protocol.PacketHeader
import protocol.PacketType
import server.ServerInfo
import auth.support.computeSignature as computeSignatureExt
import auth.support.concatBytes as concatBytesExt
import auth.support.parseFragment as parseFragmentExt
import auth.support.parseHeader as parseHeaderExt
import auth.support.splitSignature as splitSignatureExt

/**
 * Instances only supply the transition helpers; everything else hangs off the companion.
 * parseAuthResult returns AuthSuccess, AuthCancelled and AuthFailed as AuthUtils, so each of them
 * must be a subtype.
 */
abstract class AuthUtils {

    /**
     * Reads transitionAlpha while that property still works. After the first NoSuchMethodError the
     * shared flag stays false and every later call, on any view, reads plain alpha.
     */
    fun getTransitionAlpha(view: View): Float {
        if (transitionAlphaAvailable) {
            try {
                return view.transitionAlpha
            } catch (e: NoSuchMethodError) {
                transitionAlphaAvailable = false
            }
        }
        return view.alpha
    }

    /**
     * Mirrors getTransitionAlpha: it writes transitionAlpha, and once that has failed it falls
     * back to alpha for the rest of the process.
     */
    fun setTransitionAlpha(view: View, alpha: Float) {
        if (transitionAlphaAvailable) {
            try {
                view.transitionAlpha = alpha
                // Returning here keeps the fallback below from also overwriting alpha after a
                // successful write.
                return
            } catch (e: NoSuchMethodError) {
                transitionAlphaAvailable = false
            }
        }
        view.alpha = alpha
    }

    /**
     * Sets visibility by writing the private flags field through reflection, so no
     * visibility-change callbacks run. The field is looked up once. If the lookup or the access
     * fails, the call does nothing.
     */
    fun setTransitionVisibility(view: View, visibility: Int) {
        if (!viewFlagsFieldFetched) {
            try {
                val field = View::class.java.getDeclaredField("mViewFlags")
                viewFlagsField = field
                field.isAccessible = true
            } catch (e: NoSuchFieldException) {
            }
            // Set even when the lookup throws, so a missing field is not searched for again on
            // every call.
            viewFlagsFieldFetched = true
        }
        val field = viewFlagsField
        if (field != null) {
            try {
                // Example: flags 0x1008 and visibility 0x4 give 0x4 | (0x1008 & ~0xc) = 0x1004.
                val flags = field.getInt(view)
                // replace only the visibility bits of the view flags
                field.setInt(view, visibility or (flags and 0xc.inv()))
            } catch (e: IllegalAccessException) {
            }
        }
    }

    companion object {
        /**
         * Cleared by suppressLayoutCompat after a NoSuchMethodError; shared by all callers for the
         * life of the process.
         */
        @JvmField
        var suppressLayoutAvailable = true

        @JvmField
        var viewFlagsField: Field? = null

        /**
         * Records that the mViewFlags lookup has been attempted, which is different from
         * viewFlagsField being non-null.
         */
        @JvmField
        var viewFlagsFieldFetched = false

        /**
         * Shared by both transition-alpha helpers; once false, neither tries transitionAlpha
         * again.
         */
        @JvmField
        var transitionAlphaAvailable = true

        @JvmField
        var reflectedField: Field? = null

        @JvmField
        var reflectedFieldFetched = false

        @JvmField
        var reflectedClass: Class<*>? = null

        @JvmField
        var reflectedClassFetched = false

        @JvmField
        var classField: Field? = null

        @JvmField
        var classFieldFetched = false

        @JvmField
        var extraField: Field? = null

        @JvmField
        var extraFieldFetched = false

        // The helpers below as Java and other packages call them: statics of AuthUtils.
        @JvmStatic
        fun parseHeader(data: ByteArray): PacketHeader = parseHeaderExt(data)

        /**
         * These wrappers call through the import aliases. Inside the companion, a plain
         * parseFragment(data) would resolve to this member rather than the extension and recurse.
         */
        @JvmStatic
        fun parseFragment(data: ByteArray): PacketMessage = parseFragmentExt(data)

        @JvmStatic
        fun splitSignature(header: PacketHeader, data: ByteArray): Pair<ByteArray?, ByteArray> = splitSignatureExt(header, data)

        @JvmStatic
        @Throws(NoSuchAlgorithmException::class)
        fun computeSignature(header: PacketHeader, data: ByteArray): ByteArray = computeSignatureExt(header, data)

        /**
         * Same check as verifySignature: true for unsigned packet types, otherwise a match of the
         * embedded 16-byte value.
         */
        @JvmStatic
        fun isValidChecksum(header: PacketHeader, data: ByteArray): Boolean = verifySignature(header, data)

        /**
         * Null URI, or a URI with no code, cancel, errcode or error parameter, gives null.
         */
        @JvmStatic
        fun parseAuthResponse(uri: Uri?): AuthUtils? = parseAuthResult(uri)

        @JvmStatic
        @Throws(GeneralSecurityException::class)
        fun concatBytes(vararg arrays: ByteArray): ByteArray = concatBytesExt(*arrays)
    }
}

/**
 * Throws IllegalArgumentException on a length mismatch. The result is a new array, and neither
 * input is modified.
 */
fun AuthUtils.Companion.xorBytes(a: ByteArray, b: ByteArray): ByteArray {
    require(a.size == b.size) { "The lengths of x and y should match." }
    return xorBytesRange(a, 0, b, 0, a.size)
}

fun AuthUtils.Companion.xorBytesRange(a: ByteArray, aStart: Int, b: ByteArray, bStart: Int, length: Int): ByteArray {
    // The bounds are written as size - length < start, so a start near Int.MAX_VALUE cannot
    // overflow. Example: a.size 10, length 4, aStart 7 gives 6 < 7, which is rejected.
    require(!((length < 0) || ((a.size - length) < aStart) || ((b.size - length) < bStart))) { "That combination of buffers, offsets and length to xor result in out-of-bond accesses." }
    val buffer = ByteArray(length)
    for (i in 0 until length) {
        buffer[i] = ((a[aStart + i]).toInt() xor (b[bStart + i]).toInt()).toByte()
    }
    return buffer
}

/**
 * Relative get and put advance the position of all three buffers by length. Callers must set
 * positions beforehand and rewind afterwards if they reread.
 */
fun AuthUtils.Companion.xorBuffers(output: ByteBuffer, a: ByteBuffer, b: ByteBuffer, length: Int) {
    require(!((length < 0) || (a.remaining() < length) || (b.remaining() < length) || (output.remaining() < length))) { "That combination of buffers, offsets and length to xor result in out-of-bond accesses." }
    for (i in 0 until length) {
        output.put((a.get().toInt() xor b.get().toInt()).toByte())
    }
}

@Throws(IOException::class)
fun AuthUtils.Companion.readStreamToString(stream: InputStream?): String {
    if (stream == null) throw IOException("Input stream must not be null")
    val reader: Reader = BufferedReader(InputStreamReader(stream))
    val buffer = CharArray(1024)
    val result = StringBuilder()
    while (true) {
        val r = reader.read(buffer)
        if (r == -1) break
        result.append(buffer, 0, r)
    }
    return result.toString()
}

/**
 * Duplicates collapse. No arguments give the shared empty set. The result is read-only either way.
 */
fun AuthUtils.Companion.setOf(vararg strings: String): Set<String> {
    val numStrings = strings.size
    if (numStrings == 0) return Collections.emptySet()
    val set: MutableSet<String> = HashSet(Arrays.asList(*strings))
    return Collections.unmodifiableSet(set)
}

// Only some packet types carry a signature
fun AuthUtils.Companion.hasSignature(type: PacketType): Boolean {
    val unsigned = when (type.ordinal) {
        3, 7, 8, 9, 10, 11, 12, 13 -> true
        else -> false
    }
    return !unsigned
}

@Throws(NoSuchAlgorithmException::class)
fun AuthUtils.Companion.computeSignature(header: PacketHeader, data: ByteArray): ByteArray {
    val headerBytes = header.toBytes()
    if (hasSignature(header.type)) return headerBytes + computeMd5Key(header) + data
    return headerBytes + data
}

@Throws(NoSuchAlgorithmException::class)
fun AuthUtils.Companion.computeMd5Key(header: PacketHeader): ByteArray {
    val keyInput = header.toBytes() + "mw".toByteArray()
    return MessageDigest.getInstance("MD5").digest(keyInput)
}

/**
 * Unsigned types pass without a check. For signed types, bytes 8 to 23 must equal the key
 * recomputed from the parsed header, and any exception, such as the short-data require, yields
 * false.
 */
fun AuthUtils.Companion.verifySignature(header: PacketHeader, data: ByteArray): Boolean {
    if (!hasSignature(header.type)) return true
    try {
        val signature = splitSignature(header, data).first
        if (signature != null) {
            if (signature.size != 16) return false
            return Arrays.equals(signature, computeMd5Key(header))
        }
    } catch (e: Exception) {
    }
    return false
}

// Returns the signature (null when the packet type has none) and the payload
fun AuthUtils.Companion.splitSignature(header: PacketHeader, data: ByteArray): Pair<ByteArray?, ByteArray> {
    // Both branches drop the first 8 bytes as the header. Unsigned types return the rest as
    // payload; signed ones split at 24, as 16 signature bytes followed by the payload.
    if (!hasSignature(header.type)) {
        val payload = data.copyOfRange(8, data.size)
        return Pair(null, payload)
    }
    require(data.size >= 24) { "Packet data too short for signature (need 24 bytes, got ${data.size})" }
    val signature = data.copyOfRange(8, 24)
    val payload = data.copyOfRange(24, data.size)
    return Pair(signature, payload)
}

fun AuthUtils.Companion.parseHeader(data: ByteArray): PacketHeader {
    // Layout, big-endian: type byte, method byte, 16-bit value, 32-bit value, 8 bytes in all.
    // Bytes past 8 are ignored. A type or method code with no enum match throws
    // IllegalArgumentException.
    require(data.size >= 8) { "Header data must be at least 8 bytes" }
    val buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
    val typeCode = buffer.get()
    val methodCode = buffer.get()
    val shortValue = buffer.short
    val intValue = buffer.int
    val type = PacketType.values().firstOrNull { it.code == typeCode }
        ?: throw IllegalArgumentException("Invalid packet type: 0x" + (typeCode.toInt() and 0xff).toString(16))
    val method = AuthMethod.values().firstOrNull { it.code == methodCode }
        ?: throw IllegalArgumentException("Invalid encryption method: 0x" + (methodCode.toInt() and 0xff).toString(16))
    return PacketHeader(type, method, shortValue, intValue)
}

// Reads one type-length-value attribute; returns it with the offset just after it
fun AuthUtils.Companion.parseAttribute(data: ByteArray, offset: Int): Pair<Attribute, Int> {
    // The length byte counts the 2-byte type and length header itself. For example, length 6 at
    // offset 10 gives 4 value bytes and a returned next offset of 16.
    val valueStart = offset + 2
    require(valueStart <= data.size) { "Not enough data for TLV header" }
    // wrap with an offset starts the position at offset, so the gets below read the attribute's
    // own bytes.
    val buffer = ByteBuffer.wrap(data, offset, data.size - offset).order(ByteOrder.BIG_ENDIAN)
    val typeCode = buffer.get()
    val lengthByte = buffer.get()
    // The mask treats the length as unsigned, so lengths up to 255 are allowed; a length of 0 or 1
    // makes valueLength negative and is rejected.
    val valueLength = (lengthByte.toInt() and 0xff) - 2
    require(valueLength >= 0) { "Invalid TLV length: ${lengthByte.toUByte()} (must be >= 2)" }
    val end = valueStart + valueLength
    require(end <= data.size) { "Not enough data for TLV value (need $valueLength bytes)" }
    val type = AttributeType.values().firstOrNull { it.code == typeCode }
        ?: throw IllegalArgumentException("Invalid TLV attribute type: ${typeCode.toUByte()}")
    val value = ByteArray(valueLength)
    buffer.get(value)
    return Pair(Attribute(type, value), end)
}

fun AuthUtils.Companion.parseFragment(data: ByteArray): PacketMessage {
    // The first int is a big-endian packet id. The second is a little-endian bit field, which is
    // why its bytes are reversed.
    require(data.size >= 8) { "Fragment data too short: ${data.size} bytes (minimum 8 bytes)" }
    val buffer = ByteBuffer.wrap(data)
    val packetId = buffer.int
    val packedInfo = Integer.reverseBytes(buffer.int)
    // Bit 0 is the last-fragment flag, bits 2 to 14 are the index, and bits 15 to 25 are the
    // length. Example: 0x00018005 gives last = 1, index = 1, length = 3.
    val isLastFragment = (packedInfo shl 31) ushr 31
    val fragmentIndex = (packedInfo shl 17) ushr 19
    val fragmentLength = (packedInfo shl 6) ushr 21
    require(!((fragmentLength <= 0) || (fragmentLength > 2048))) { "Invalid fragment length: $fragmentLength" }
    val remainingDataSize = data.size - 8
    require(remainingDataSize >= fragmentLength) { "Not enough fragment data: expected $fragmentLength, got $remainingDataSize" }
    // The buffer is always 2048 bytes; only its first fragmentLength bytes come from the data, and
    // the rest stay zero.
    val dataBytes = ByteArray(2048)
    buffer.get(dataBytes, 0, fragmentLength)
    return PacketMessage(packetId, isLastFragment, fragmentIndex, fragmentLength, dataBytes)
}

/**
 * Expects at least 40 bytes. A little-endian 20-byte header (long plus three ints) comes first,
 * then a 4-byte magic and a big-endian id at 20 to 27, then a little-endian 12-byte monitor packet
 * at 28 to 39.
 */
fun AuthUtils.Companion.parseEchoReply(body: ByteArray): EchoReply {
    require(body.size >= 40) { "short echo body ${body.size}" }
    require(body.size >= 20)
    val order = ByteOrder.LITTLE_ENDIAN
    val headerBuffer = ByteBuffer.wrap(body, 0, 20).order(order)
    // Kotlin evaluates constructor arguments left to right, so the four reads take the fields in
    // wire order.
    val header = EchoHeader(headerBuffer.long, headerBuffer.int, headerBuffer.int, headerBuffer.int)
    require(body.size - 20 >= 8)
    // "SRID" magic followed by the big-endian id
    val sridResult = if (body[20] == 83.toByte() && body[21] == 82.toByte() && body[22] == 73.toByte() && body[23] == 68.toByte()) {
        Pair(ByteBuffer.wrap(body, 24, 4).order(ByteOrder.BIG_ENDIAN).int.toUInt(), true)
    } else {
        Pair(0u, false)
    }
    val srid = sridResult.first.toInt()
    // The magic is tested before this require, and on a mismatch the id placeholder 0 is discarded
    // along with the exception.
    require(sridResult.second) { "bad SRID magic" }
    require(body.size - 28 >= 12) { "srmon_pkt buffer too small" }
    val packetBuffer = ByteBuffer.wrap(body, 28, 12).order(order)
    // Reads byte, byte, short, int, int, which is 12 bytes, again in argument order.
    val packet = SrmonPacket(packetBuffer.get(), packetBuffer.get(), packetBuffer.short, packetBuffer.int, packetBuffer.int)
    return EchoReply(header, srid, packet)
}

/**
 * Precedence: a non-empty code gives success even if error parameters are present, then cancel=1
 * gives cancelled, then error handling. A non-numeric errcode counts as missing.
 */
fun AuthUtils.Companion.parseAuthResult(uri: Uri?): AuthUtils? {
    if (uri == null) return null
    val code = uri.getQueryParameter("code") ?: ""
    val state = uri.getQueryParameter("state") ?: ""
    if (code.length > 0) return AuthSuccess(code, state)
    val errCode = uri.getQueryParameter("errcode")?.toIntOrNull()
    if (uri.getQueryParameter("cancel") == "1") return AuthCancelled.INSTANCE
    if (errCode == null || errCode != 0) {
        val error = uri.getQueryParameter("error")
        // With no usable errcode and no error text the URI carries no result, so null is returned
        // instead of a failure.
        if (errCode == null && (error == null || error.length == 0)) return null
        // A missing errcode is reported as 2. Example: errcode=40029&error=invalid gives
        // "errCode=40029 invalid", and error=denied alone gives "errCode=2 denied".
        return AuthFailed(("errCode=" + (errCode ?: 2) + " " + (error ?: "")).trim())
    }
    // Reached only when errcode is exactly 0 and there is no code: it counts as success with an
    // empty code.
    return AuthSuccess("", state)
}

/**
 * Writes <locales application_locales="..."/> to a private app file. An empty string deletes the
 * file instead. Open or write failures are ignored, so the caller gets no error.
 */
fun AuthUtils.Companion.storeApplicationLocales(context: Context, locales: String) {
    if (locales == "") {
        context.deleteFile("androidx.appcompat.app.AppCompatDelegate.application_locales_record_file")
        return
    }
    val stream: FileOutputStream
    try {
        stream = context.openFileOutput("androidx.appcompat.app.AppCompatDelegate.application_locales_record_file", Context.MODE_PRIVATE)
    } catch (e: FileNotFoundException) {
        return
    }
    val serializer = Xml.newSerializer()
    try {
        serializer.setOutput(stream, null)
        serializer.startDocument("UTF-8", true)
        serializer.startTag(null, "locales")
        serializer.attribute(null, "application_locales", locales)
        serializer.endTag(null, "locales")
        serializer.endDocument()
    } catch (e: Exception) {
    } finally {
        try {
            stream.close()
        } catch (e: IOException) {
        }
    }
}

/**
 * Returns the application_locales attribute of the first locales element, or an empty string if
 * the file is missing or unreadable. An empty result also deletes the file, so the next read
 * starts clean.
 */
fun AuthUtils.Companion.readApplicationLocales(context: Context): String {
    var locales = ""
    val stream: FileInputStream
    try {
        stream = context.openFileInput("androidx.appcompat.app.AppCompatDelegate.application_locales_record_file")
    } catch (e: FileNotFoundException) {
        return locales
    }
    try {
        val parser = Xml.newPullParser()
        parser.setInput(stream, "UTF-8")
        val outerDepth = parser.depth
        while (true) {
            val type = parser.next()
            // Stops at end of document or at the end tag that closes the starting depth, so the
            // scan never leaves the root level it began at.
            if (type == XmlPullParser.END_DOCUMENT || (type == XmlPullParser.END_TAG && parser.depth <= outerDepth)) break
            if (type == XmlPullParser.END_TAG || type == XmlPullParser.TEXT) continue
            if (parser.name == "locales") {
                locales = parser.getAttributeValue(null, "application_locales")
                break
            }
        }
    } catch (e: XmlPullParserException) {
    } catch (e: IOException) {
    } finally {
        try {
            stream.close()
        } catch (e: IOException) {
        }
    }
    if (locales.isEmpty()) {
        context.deleteFile("androidx.appcompat.app.AppCompatDelegate.application_locales_record_file")
    }
    return locales
}

/**
 * From API 29 suppressLayout is called directly. Below that it is tried once per process, and
 * after a NoSuchMethodError the call becomes a no-op.
 */
fun AuthUtils.Companion.suppressLayoutCompat(group: ViewGroup, suppress: Boolean) {
    if (Build.VERSION.SDK_INT >= 29) {
        group.suppressLayout(suppress)
        return
    }
    if (suppressLayoutAvailable) {
        try {
            group.suppressLayout(suppress)
        } catch (e: NoSuchMethodError) {
            suppressLayoutAvailable = false
        }
    }
}

@Throws(GeneralSecurityException::class)
fun AuthUtils.Companion.concatBytes(vararg arrays: ByteArray): ByteArray {
    var length = 0
    for (array in arrays) {
        // Written as a subtraction so the test itself cannot overflow.
        if (length > Int.MAX_VALUE - array.size) throw GeneralSecurityException("exceeded size limit")
        length += array.size
    }
    val result = ByteArray(length)
    var pos = 0
    for (array in arrays) {
        System.arraycopy(array, 0, result, pos, array.size)
        pos += array.size
    }
    return result
}

/**
 * Accepts upper and lower case digits. Example: "0aFF" gives bytes 0x0a and 0xff. Odd length or a
 * non-hex character throws IllegalArgumentException.
 */
fun AuthUtils.Companion.hexToBytes(str: String): ByteArray {
    require(str.length % 2 == 0) { "Expected a string of even length" }
    val size: Int = str.length / 2
    val bytes = ByteArray(size)
    for (i in 0 until size) {
        val a: Int = Character.digit(str[2 * i + 0], 16)
        val b: Int = Character.digit(str[2 * i + 1], 16)
        require(!((a == -1) || (b == -1))) { "input is not hexadecimal" }
        bytes[i] = ((a * 16) + b).toByte()
    }
    return bytes
}

/**
 * Always emits lowercase, two characters per byte; the mask keeps negative bytes in 0 to 255, so
 * -1 becomes "ff".
 */
fun AuthUtils.Companion.bytesToHex(bytes: ByteArray): String {
    val hex = "0123456789abcdef"
    val result = StringBuilder(bytes.size * 2)
    for (b in bytes) {
        val bi = b.toInt() and 0xff
        result.append(hex[bi / 16]).append(hex[bi % 16])
    }
    return result.toString()
}

/**
 * 16 random bytes encode to 22 URL-safe Base64 characters without padding or line breaks, so the
 * value can go into a query string unescaped.
 */
fun AuthUtils.Companion.generateRandomState(): String {
    val random = SecureRandom()
    val bytes = ByteArray(16)
    random.nextBytes(bytes)
    return Base64.encodeToString(bytes, Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE)
}

/**
 * Rethrows any JSONException from put as IllegalStateException, so callers need not declare it;
 * the null checks guard calls that bypass Kotlin's types.
 */
fun AuthUtils.Companion.putStringOrThrow(json: JSONObject, name: String, value: String) {
    checkNotNull(name, "field must not be null")
    checkNotNull(value, "value must not be null")
    try {
        json.put(name, value)
    } catch (ex: JSONException) {
        throw IllegalStateException("JSONException thrown in violation of contract", ex)
    }
}

/**
 * Null value throws NullPointerException; a JSONException from put becomes IllegalStateException
 * as in putStringOrThrow.
 */
fun AuthUtils.Companion.putJsonObject(json: JSONObject, name: String, value: JSONObject?) {
    checkNotNull(value, "value must not be null")
    try {
        json.put(name, value)
    } catch (ex: JSONException) {
        throw IllegalStateException("JSONException thrown in violation of contract", ex)
    }
}

/**
 * A null URI leaves the object untouched; otherwise its string form is stored.
 */
fun AuthUtils.Companion.putUriIfNotNull(json: JSONObject, name: String, uri: Uri?) {
    if (uri == null) return
    try {
        json.put(name, uri.toString())
    } catch (ex: JSONException) {
        throw IllegalStateException("JSONException thrown in violation of contract", ex)
    }
}

/**
 * Skips null values instead of storing JSON null.
 */
fun AuthUtils.Companion.putStringIfNotNull(json: JSONObject, name: String, value: String?) {
    if (value == null) return
    try {
        json.put(name, value)
    } catch (ex: JSONException) {
        throw IllegalStateException("JSONException thrown in violation of contract", ex)
    }
}

@Suppress("unused")
fun AuthUtils.Companion.requireJsonEncoder(encoder: Encoder) {
    encoder as? JsonEncoder
        ?: throw IllegalStateException("This serializer can be used only with Json format." +
                "Expected Encoder to be JsonEncoder, got ${encoder::class}")
}

fun AuthUtils.Companion.loadDrawable(context: Context, res: Int): Drawable? = context.getDrawable(res)

// The colour-state-list cache: per resources and theme, each list with the configuration and theme
// hash it was made for.
private val colorStateCacheLock = Any()
private val colorStateCaches = WeakHashMap<Pair<Resources, Resources.Theme?>, SparseArray<Triple<ColorStateList, Configuration, Int>>>()
private val colorStateTypedValue = ThreadLocal<TypedValue>()

/**
 * Returns a cached list only when it was built for the current configuration and the same theme
 * hash, with 0 meaning no theme; a stale entry is removed. A miss inflates from XML and caches the
 * result, and anything that cannot be inflated is left to Resources.getColorStateList and is not
 * cached.
 */
fun AuthUtils.Companion.getColorStateList(context: Context, resId: Int): ColorStateList? {
    val resources = context.resources
    val theme: Resources.Theme? = context.theme
    val key = Pair(resources, theme)
    var list: ColorStateList? = null
    // The lookup runs under the lock but inflation does not, so two threads can inflate the same
    // id; the later append wins.
    val cached: ColorStateList? = synchronized(colorStateCacheLock) {
        val entries = colorStateCaches[key]
        if (entries != null && entries.size() > 0) {
            val entry = entries.get(resId)
            if (entry != null) {
                if (entry.second.equals(resources.configuration)
                    && (theme == null && entry.third == 0 || theme != null && entry.third == theme.hashCode())
                ) {
                    return@synchronized entry.first
                }
                entries.remove(resId)
            }
        }
        null
    }
    if (cached != null) return cached
    val typedValues = colorStateTypedValue
    // Each thread reuses its own TypedValue, so getValue calls on different threads do not share
    // one instance.
    var value = typedValues.get()
    if (value == null) {
        value = TypedValue()
        typedValues.set(value)
    }
    resources.getValue(resId, value, true)
    val type = value.type
    // Plain color values are not inflated from XML
    if (type < TypedValue.TYPE_FIRST_COLOR_INT || type > TypedValue.TYPE_LAST_COLOR_INT) {
        val parser: XmlResourceParser = resources.getXml(resId)
        try {
            // Inflation failures are swallowed; list stays null and the fallback below resolves
            // the resource.
            list = ColorStateList.createFromXml(resources, parser, theme)
        } catch (e: Exception) {
        }
    }
    val inflated = list
    if (inflated != null) {
        synchronized(colorStateCacheLock) {
            val caches = colorStateCaches
            var entries = caches[key]
            if (entries == null) {
                entries = SparseArray()
                caches[key] = entries
            }
            entries.append(resId, Triple(inflated, key.first.configuration, theme?.hashCode() ?: 0))
        }
    } else {
        list = resources.getColorStateList(resId, theme)
    }
    return list
}

fun <T : Any> AuthUtils.Companion.javaClassOf(type: KClass<T>): Class<T> = type.java

/**
 * Primitive classes map to their boxed types, so Int::class gives java.lang.Integer; other classes
 * are returned unchanged.
 */
fun AuthUtils.Companion.javaObjectTypeOf(type: KClass<*>): Class<*> {
    val javaClass = type.java
    if (javaClass.isPrimitive) {
        when (javaClass.name) {
            "double" -> return java.lang.Double::class.java
            "int" -> return java.lang.Integer::class.java
            "byte" -> return java.lang.Byte::class.java
            "char" -> return java.lang.Character::class.java
            "long" -> return java.lang.Long::class.java
            "void" -> return java.lang.Void::class.java
            "boolean" -> return java.lang.Boolean::class.java
            "float" -> return java.lang.Float::class.java
            "short" -> return java.lang.Short::class.java
        }
    }
    return javaClass
}

@Throws(JSONException::class)
fun AuthUtils.Companion.getOptionalString(json: JSONObject, name: String): String? {
    checkNotNull(json, "json must not be null")
    if (!json.has(name)) return null
    return json.getString(name) ?: throw JSONException("field \"$name\" is mapped to a null value")
}

@Throws(JSONException::class)
fun AuthUtils.Companion.getRequiredString(json: JSONObject, name: String): String {
    checkNotNull(json, "json must not be null")
    if (!json.has(name)) throw JSONException("field \"$name\" not found in json object")
    return json.getString(name) ?: throw JSONException("field \"$name\" is mapped to a null value")
}

@Throws(JSONException::class)
fun AuthUtils.Companion.getRequiredUri(json: JSONObject, name: String): Uri {
    checkNotNull(json, "json must not be null")
    return json.getString(name)?.let(Uri::parse)
        ?: throw JSONException("field \"$name\" is mapped to a null value")
}

@Throws(JSONException::class)
fun AuthUtils.Companion.getOptionalUri(json: JSONObject, name: String): Uri? {
    checkNotNull(json, "json must not be null")
    if (!json.has(name)) return null
    return json.getString(name)?.let(Uri::parse)
        ?: throw JSONException("field \"$name\" is mapped to a null value")
}

/**
 * Missing, JSON null and non-numeric values all give null instead of an exception.
 */
fun AuthUtils.Companion.getExpiresAt(json: JSONObject): Long? {
    checkNotNull(json, "json must not be null")
    return if (!json.has("expires_at") || json.isNull("expires_at")) null
    else try {
        json.getLong("expires_at")
    } catch (ex: JSONException) {
        null
    }
}

@Throws(JSONException::class)
fun AuthUtils.Companion.getAdditionalParameters(json: JSONObject, name: String): LinkedHashMap<String, String> {
    val iterator: MutableIterator<String>
    val result = LinkedHashMap<String, String>()
    checkNotNull(json, "json must not be null")
    if (!json.has(name)) return result
    val additionalParameters = json.getJSONObject(name)
    iterator = additionalParameters.keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        val value = additionalParameters.getString(key)
        checkNotNull(value, "additional parameter values must not be null")
        result[key] = value
    }
    return result
}

@Throws(JSONException::class)
fun AuthUtils.Companion.jsonArrayToList(jsonArray: JSONArray): ArrayList<Any?> {
    checkNotNull(jsonArray, "jsonArray must not be null")
    val list = ArrayList<Any?>()
    for (i in 0 until jsonArray.length()) {
        val value: Any? = when (val v = jsonArray.get(i)) {
            is JSONArray -> jsonArrayToList(v)
            is JSONObject -> jsonObjectToMap(v)
            else -> v
        }
        list.add(value)
    }
    return list
}

@Throws(JSONException::class)
fun AuthUtils.Companion.jsonObjectToMap(json: JSONObject): HashMap<String, Any?> {
    checkNotNull(json, "json must not be null")
    val map = HashMap<String, Any?>()
    val iterator = json.keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        val value: Any? = when (val v = json.get(key)) {
            is JSONArray -> jsonArrayToList(v)
            is JSONObject -> jsonObjectToMap(v)
            else -> v
        }
        map[key] = value
    }
    return map
}

/**
 * Deduplicates while keeping first-seen order. Example: openid, email, openid gives "openid
 * email". An empty iterable gives null, and a null or empty scope throws.
 */
fun AuthUtils.Companion.joinScopes(scopes: Iterable<String?>?): String? {
    if (scopes == null) return null
    val result = LinkedHashSet<String>()
    for (scope in scopes) {
        checkArgument("individual scopes cannot be null or empty", !TextUtils.isEmpty(scope))
        result.add(scope!!)
    }
    return if (result.isEmpty()) null
    else TextUtils.join(" ", result)
}

/**
 * Copies the map in its order, rejecting null keys or values and any key in builtInParams.
 * Example: builtInParams {scope} with key scope throws IllegalArgumentException.
 */
fun AuthUtils.Companion.filterAdditionalParameters(
    additionalParameters: Map<String?, String?>?, builtInParams: Set<String>
): Map<String?, String?> {
    if (additionalParameters == null) return Collections.emptyMap()
    val filtered = LinkedHashMap<String?, String?>()
    for ((key, value) in additionalParameters) {
        checkNotNull(key, "additional parameter keys cannot be null")
        checkNotNull(value, "additional parameter values cannot be null")
        if (builtInParams.contains(key)) throw IllegalArgumentException(
            "Parameter $key" + " is directly supported via the authorization " +
                    "request builder, use the builder method instead"
        )
        filtered[key] = value
    }
    return Collections.unmodifiableMap(filtered)
}

fun AuthUtils.Companion.checkArgument(message: String, condition: Boolean) {
    if (!condition) throw IllegalArgumentException(message)
}

/**
 * Null throws NullPointerException and empty throws IllegalArgumentException, both with the same
 * message.
 */
fun AuthUtils.Companion.checkStringNotEmpty(value: String?, message: String) {
    checkNotNull(value, message)
    checkArgument(message, !TextUtils.isEmpty(value))
}

fun AuthUtils.Companion.checkNotNull(value: Any?, message: String) {
    if (value == null) throw NullPointerException(message)
}

/**
 * Null is allowed; only a present value must be non-empty.
 */
fun AuthUtils.Companion.checkIfPresent(value: String?, errorMessage: String) {
    if (value != null) checkStringNotEmpty(value, errorMessage)
}

fun AuthUtils.Companion.closeQuietly(stream: InputStream?) {
    if (stream != null) {
        try {
            stream.close()
        } catch (ex: IOException) {
        }
    }
}

/**
 * Every entry goes through putStringOrThrow, so a JSONException shows up as IllegalStateException.
 */
fun AuthUtils.Companion.toJsonObject(map: Map<String, String>): JSONObject {
    val result = JSONObject()
    for ((key, value) in map) {
        checkNotNull(key, "map entries must not have null keys")
        checkNotNull(value, "map entries must not have null values")
        putStringOrThrow(result, key, value)
    }
    return result
}

/**
 * Unlike requireJsonEncoder, this returns the cast decoder for direct use.
 */
fun AuthUtils.Companion.requireJsonDecoder(decoder: Decoder): JsonDecoder {
    return decoder as? JsonDecoder
        ?: throw IllegalStateException("This serializer can be used only with Json format." +
                "Expected Decoder to be JsonDecoder, got ${decoder::class}")
}

/**
 * Starts from Json.Default's settings and lets the block override them on the builder.
 */
fun AuthUtils.Companion.createJsonFormat(block: (JsonBuilder) -> Unit): Json {
    return Json(from = Json.Default) { block.invoke(this) }
}

/**
 * Produces a plain map with the keys id, name, name_en, sr, ping and status; sr holds one map per
 * service in list order, keyed id, name, encrypt_algo and status.
 */
fun AuthUtils.Companion.toJsonMap(from: ConnectionFailedCreator): Map<String, Any?> {
    val services = from.connectionFailed

    // We map from `ConnectionFailedCreator` to a JSON structure
    val sr = services.map { service ->
        mapOf(
            "id" to service.id,
            "name" to service.name,
            "encrypt_algo" to service.encrypt_algo,
            "status" to service.status
        )
    }

    return mapOf(
        "id" to from.id,
        "name" to from.name,
        "name_en" to from.name_en,
        "sr" to sr,
        "ping" to from.ping,
        "status" to from.status
    )
}

/**
 * Converts a [ServerInfo] to a [ConnectionFailedCreator], adding ping and status.
 */
fun AuthUtils.Companion.toDiscoveryModel(
    domain: ServerInfo,
    ping: Int,
    status: String
): ConnectionFailedCreator {
    // Each route becomes one entry in the same order, and its fields are passed by position, so
    // the constructor's parameter order must stay id, name, algorithm, status.
    val mappedSr = domain.routes.map { service ->
        ErrorMessageLocalizer(
            service.id,
            service.name,
            service.encryptAlgo,
            service.status
        )
    }

    return ConnectionFailedCreator(
        domain.id,
        domain.name,
        domain.nameEn,
        mappedSr,
        ping,
        status
    )
}
