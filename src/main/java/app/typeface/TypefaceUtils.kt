/*
 * Groups shared helpers used around typeface creation: tagged logging that appends key=value
 * context, HMAC-SHA256 request header signing, and conversion and checks of path metrics and
 * keepalive responses. Fonts are loaded by claiming an empty cache file with createTempFontFile,
 * filling it with writeStreamToFile or writeResourceToFile, and handing its path to
 * Typeface.createFromFile; the file is deleted afterwards. Subclasses supply createFromFontFiles
 * and createFromFamily, and findBestMatch picks the closest font by weight and italic. The signing
 * path feeds sha256Hex of the body into a canonical string that is then keyed with the secret.
 */
package app.typeface

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.net.Uri
import android.os.Process
import android.os.StrictMode
import androidx.core.content.res.FontResourcesParserCompat
import androidx.core.provider.FontsContractCompat
import api.StatsApi
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URISyntaxException
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import keepalive.KeepaliveJson
import keepalive.KeepaliveResponse
import keepalive.PathMetrics
import keepalive.SrUpdateRef
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import logging.ErrorMessageLocalizer

/**
 * Base class for creating typefaces from font files.
 *
 * Also contains shared logging, request signing and keepalive helpers.
 */
abstract class TypefaceUtils {

    private val sByteArrayPool = ConcurrentHashMap<Any, Any>()


    companion object {

        @JvmStatic
        fun logInfo(instance: Any, message: String) {
            // Each tagged variant sets the class's simple name as the tag on the shared logger
            // right before logging, so the tag always matches the caller passed in.
            val logger = ErrorMessageLocalizer.logger
            val className = instance.javaClass.simpleName
            logger.tag(className)
            logger.info(message)
        }

        @JvmStatic
        fun logInfoWithMetadata(instance: Any, message: String, metadata: Map<String, Any?>) {
            // Context is appended before the tag is set, so the logged line carries the bracketed
            // key=value suffix produced by appendContext.
            val fullMessage = appendContext(message, metadata)
            
            val logger = ErrorMessageLocalizer.logger
            val className = instance.javaClass.simpleName
            logger.tag(className)
            logger.info(fullMessage)
        }

        @JvmStatic
        fun logInfoGlobal(message: String, metadata: Map<String, Any?> = emptyMap()) {
            // Global variants never set a tag and log the message with whatever context was
            // passed; an empty map leaves the message unchanged.
            val fullMessage = appendContext(message, metadata)
            val logger = ErrorMessageLocalizer.logger
            logger.info(fullMessage)
        }

        @JvmStatic
        fun logDebug(instance: Any, message: String) {
            val logger = ErrorMessageLocalizer.logger
            val className = instance.javaClass.simpleName
            logger.tag(className)
            logger.debug(message)
        }

        @JvmStatic
        fun logDebugWithMetadata(instance: Any, message: String, metadata: Map<String, Any?>) {
            val fullMessage = appendContext(message, metadata)
            
            val logger = ErrorMessageLocalizer.logger
            val className = instance.javaClass.simpleName
            logger.tag(className)
            logger.debug(fullMessage)
        }

        @JvmStatic
        fun logDebugGlobal(message: String, metadata: Map<String, Any?> = emptyMap()) {
            val fullMessage = appendContext(message, metadata)
            val logger = ErrorMessageLocalizer.logger
            logger.debug(fullMessage)
        }

        @JvmStatic
        fun logError(instance: Any, message: String, exception: Exception? = null) {
            val logger = ErrorMessageLocalizer.logger
            val className = instance.javaClass.simpleName
            logger.tag(className)
            // With an exception the logger receives it together with the message; without one only
            // the text is logged.
            if (exception != null) {
                logger.error(exception, message)
            } else {
                logger.error(message)
            }
        }

        @JvmStatic
        fun logErrorMessage(instance: Any, message: String) {
            // Delegates with a null exception, so the text-only branch of logError is taken.
            logError(instance, message, null)
        }

        @JvmStatic
        fun logErrorWithMetadata(instance: Any, message: String, metadata: Map<String, Any?>, exception: Exception? = null) {
            val fullMessage = appendContext(message, metadata)
            
            val logger = ErrorMessageLocalizer.logger
            val className = instance.javaClass.simpleName
            logger.tag(className)
            if (exception != null) {
                logger.error(exception, fullMessage)
            } else {
                logger.error(fullMessage)
            }
        }

        @JvmStatic
        fun logErrorMetadata(instance: Any, message: String, metadata: Map<String, Any?>) {
            logErrorWithMetadata(instance, message, metadata, null)
        }

        @JvmStatic
        fun logErrorGlobal(message: String, metadata: Map<String, Any?> = emptyMap()) {
            val fullMessage = appendContext(message, metadata)
            val logger = ErrorMessageLocalizer.logger
            logger.error(fullMessage)
        }

        @JvmStatic
        fun logWarning(instance: Any, message: String, exception: Throwable? = null) {
            val logger = ErrorMessageLocalizer.logger
            val className = instance.javaClass.simpleName
            logger.tag(className)
            if (exception != null) {
                logger.warn(exception, message)
            } else {
                logger.warn(message)
            }
        }

        @JvmStatic
        fun logWarningMessage(instance: Any, message: String) {
            logWarning(instance, message, null)
        }

        @JvmStatic
        fun logWarningWithMetadata(instance: Any, message: String, metadata: Map<String, Any?>, exception: Throwable? = null) {
            val fullMessage = appendContext(message, metadata)
            
            val logger = ErrorMessageLocalizer.logger
            val className = instance.javaClass.simpleName
            logger.tag(className)
            if (exception != null) {
                logger.warn(exception, fullMessage)
            } else {
                logger.warn(fullMessage)
            }
        }

        @JvmStatic
        fun logWarningMetadata(instance: Any, message: String, metadata: Map<String, Any?>) {
            logWarningWithMetadata(instance, message, metadata, null)
        }

        @JvmStatic
        fun logWarningGlobal(message: String, metadata: Map<String, Any?> = emptyMap(), exception: Exception? = null) {
            // Unlike logWarning, this path takes an Exception rather than any Throwable and sets
            // no tag.
            val fullMessage = appendContext(message, metadata)
            if (exception != null) {
                ErrorMessageLocalizer.logger.warn(exception, fullMessage)
            } else {
                ErrorMessageLocalizer.logger.warn(fullMessage)
            }
        }

        @JvmStatic
        fun appendContext(message: String, metadata: Map<String, Any?>): String {
            // Returns the message unchanged for empty metadata, so callers can always pass a map.
            // Otherwise, for example, message "saved" with {id=3, tag=null} becomes "saved [id=3,
            // tag=null]", with entries in the map's iteration order.
            if (metadata.isEmpty()) return message
            val contextStr = metadata.entries.joinToString(", ") { (key, value) ->
                "$key=${value ?: "null"}"
            }
            return "$message [$contextStr]"
        }

        /**
         * Returns a mapped byte buffer for the given uri contents.
         *
         * @param context Context to resolve content uris.
         * @param uri Font file uri.
         *
         * @return Mapped byte buffer, or null if the uri cannot be read.
         */
        @JvmStatic
        fun mapFontUri(context: Context, uri: Uri): MappedByteBuffer? {
            return try {
                // A null descriptor ends with null just like a read failure. FileNotFoundException
                // is an IOException, so a missing or unreadable uri also yields null.
                val fd = context.contentResolver.openFileDescriptor(uri, "r", null) ?: return null
                fd.use {
                    FileInputStream(fd.fileDescriptor).use { fis ->
                        val channel = fis.channel
                        // The whole file is mapped from offset 0; a mapping stays valid after its
                        // channel and descriptor are closed, so the use blocks can release them
                        // while the buffer is still returned.
                        channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size())
                    }
                }
            } catch (e: IOException) {
                null
            }
        }


        /**
         * Creates a SHA-256 hex digest of the given payload.
         *
         * @param payload the bytes to hash
         * @return lowercase hexadecimal digest
         */
        @JvmStatic
        @Throws(NoSuchAlgorithmException::class)
        fun sha256Hex(payload: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(payload)
            return buildString(digest.size * 2) {
                for (byte in digest) {
                    // Masking after the shift keeps sign extension out: byte -93 (0xA3) gives high
                    // nibble a and low nibble 3, so "a3". Each of the 32 digest bytes gives two
                    // characters, 64 in all.
                    append(((byte.toInt() shr 4) and 0x0F).toString(16))
                    append((byte.toInt() and 0x0F).toString(16))
                }
            }
        }

        /**
         * Builds the signed authentication headers for a POST request.
         *
         * @param endpoint full request endpoint string
         * @param body raw request body
         * @param appId application identifier
         * @param secretKey secret key used for request signing
         * @param timestamp request timestamp
         * @return headers map with app id, timestamp, nonce and signature
         */
        @JvmStatic
        @Throws(URISyntaxException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
        fun buildSignedHeaders(
            endpoint: String,
            body: ByteArray,
            appId: String,
            secretKey: String,
            timestamp: Long
        ): Map<String, String> {
            // Sixteen random bytes become a 32-character lowercase hex nonce, so each signed
            // request carries a different value.
            val nonce = SecureRandom().let { random ->
                ByteArray(16).apply(random::nextBytes).joinToString(separator = "") { "%02x".format(it) }
            }
            val method = "POST".trim().uppercase()
            require(method.isNotEmpty()) { "method is empty" }
            require(endpoint.trim().isNotEmpty()) { "endpoint is empty" }
            require(appId.trim().isNotEmpty()) { "appID is empty" }
            require(secretKey.trim().isNotEmpty()) { "secretKey is empty" }
            require(nonce.trim().isNotEmpty()) { "nonce is empty" }

            val uri = URI(endpoint)
            val canonicalPath = uri.path?.takeIf { it.isNotEmpty() } ?: "/"
            val canonicalQuery = uri.rawQuery
                ?.takeIf { it.isNotEmpty() }
                ?.split("&")
                ?.fold(linkedMapOf<String, String>()) { acc, pair ->
                    val key = pair.substringBefore("=").let {
                        try {
                            java.net.URLDecoder.decode(it, "UTF-8")
                        } catch (_: Exception) {
                            it
                        }
                    }
                    // For a duplicated key only its first value is kept; a pair with no "=" gets
                    // an empty value.
                    if (!acc.containsKey(key)) {
                        val value = pair.substringAfter("=", "").let {
                            try {
                                java.net.URLDecoder.decode(it, "UTF-8")
                            } catch (_: Exception) {
                                it
                            }
                        }
                        acc[key] = value
                    }
                    acc
                }
                ?.entries
                ?.sortedBy { it.key }
                ?.joinToString("&") { entry ->
                    "${entry.key}=${entry.value}"
                }
                .orEmpty()

            // The six parts are joined by newlines in this fixed order; any change in order,
            // spacing or encoding gives a different signature.
            val canonical = listOf(
                method,
                canonicalPath,
                canonicalQuery,
                sha256Hex(body),
                timestamp.toString(),
                nonce
            ).joinToString("\n")

            val mac = Mac.getInstance("HmacSHA256").apply {
                init(SecretKeySpec(secretKey.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            }
            // Masking with 0xFF keeps every byte at exactly two hex digits, so the signature is 64
            // lowercase characters.
            val signature = mac.doFinal(canonical.toByteArray(Charsets.UTF_8)).joinToString(separator = "") {
                "%02x".format(it.toInt() and 0xFF)
            }

            return mapOf(
                "X-Auth-AppId" to appId,
                "X-Auth-Timestamp" to timestamp.toString(),
                "X-Auth-Nonce" to nonce,
                "X-Auth-Sign" to signature
            )
        }

        /**
         * Closes a closeable quietly, ignoring IO errors.
         *
         * @param closeable A closeable object or null
         */
        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            // A null argument is a no-op. Only IOException is swallowed; other exceptions from
            // close still propagate.
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (ignored: IOException) {
                }
            }
        }

        /**
         * Copies font data from a res/raw resource into the destination file.
         *
         * @param tmpFile The temporary file used in the Typeface creation.
         * @param res The resources object for the resource package.
         * @param id The resource id for the font file.
         *
         * @return true, if writing was successful.
         */
        @JvmStatic
        fun writeResourceToFile(tmpFile: File, res: Resources, id: Int): Boolean {
            // The raw resource stream is owned here and closed in finally even when writing fails,
            // while writeStreamToFile leaves closing its input to the caller.
            val stream = res.openRawResource(id)
            try {
                return writeStreamToFile(tmpFile, stream)
            } finally {
                closeQuietly(stream)
            }
        }

        @JvmStatic
        fun writeStreamToFile(tmpFile: File, stream: InputStream): Boolean {
            var os: FileOutputStream? = null
            // Disk writes are allowed for this thread only while copying, and the previous policy
            // is restored in finally whether the copy succeeds or not.
            val oldPolicy = StrictMode.allowThreadDiskWrites()
            return try {
                // Opening with append false truncates whatever the file held before.
                os = FileOutputStream(tmpFile, false)
                val buffer = ByteArray(1024)
                var readLen = 0
                // Copies in 1 KB chunks until read returns -1; an IOException returns false, which
                // can leave a partly written file for the caller to delete.
                while (stream.read(buffer).also { readLen = it } != -1) {
                    os.write(buffer, 0, readLen)
                }
                true
            } catch (e: IOException) {
                false
            } finally {
                closeQuietly(os)
                StrictMode.setThreadPolicy(oldPolicy)
            }
        }

        @JvmStatic
        fun createTempFontFile(context: Context): File? {
            val cacheDir = context.cacheDir ?: return null
            // Process and thread ids keep names from different threads apart, for example
            // ".font1234-5678-0".
            val prefix = ".font${Process.myPid()}-${Process.myTid()}-"
            for (i in 0..99) {
                val file = File(cacheDir, prefix + i)

                try {
                    // createNewFile only returns true when it made a new file, so a name that
                    // already exists is skipped. After 100 tries that all fail the result is null.
                    val created = file.createNewFile()
                    if (created) {
                        return file
                    }
                } catch (e: IOException) {
                }

            }
            return null
        }

        /**
         * Converts path metrics into a nested map for serialization.
         * @param metrics Path metrics to convert
         * @return map with optional "iwan" and "sr" sections
         */
        @JvmStatic
        fun toMetricsMap(metrics: PathMetrics): LinkedHashMap<String, Any?> {
            val map = LinkedHashMap<String, Any?>()
            // A section is only added when its source is non-null, and it can be an empty map when
            // that source has neither an active entry nor a list.
            metrics.iwan?.let { iwan ->
                val iwanAccum = mutableMapOf<String, Any?>()
                iwan.active?.let { active ->
                    val serverId = active.serverId
                    iwanAccum["active"] = mapOf(
                        "server_id" to serverId,
                    )
                }
                iwan.servers?.let { servers ->
                    iwanAccum["servers"] = servers.map { server ->
                        mapOf(
                            "server_id" to server.serverId,
                            "latency_ms" to server.latencyMs,
                        )
                    }
                }
                map["iwan"] = iwanAccum
            }
            metrics.sr?.let { sr ->
                val srAccum = mutableMapOf<String, Any?>()
                sr.active?.let { active ->
                    srAccum["active"] = mapOf(
                        "group_id" to active.groupId,
                        "sr_id" to active.srId,
                    )
                }
                sr.srs?.let { srs ->
                    srAccum["sites"] = srs.map { group ->
                        mapOf(
                            "id" to group.id,
                            "sr" to group.sr.map { metric ->
                                val accum = mutableMapOf<String, Any?>(
                                    "id" to metric.id,
                                    "latency_ms" to metric.latencyMs,
                                )
                                // full_path is added only when the route has one, so consumers
                                // must treat that key as optional.
                                metric.fullPath?.let { fullPath ->
                                    accum["full_path"] = mapOf(
                                        "rtt_ms" to fullPath.rttMs,
                                        "loss_pct" to fullPath.lossPct,
                                    )
                                }
                                accum
                            },
                        )
                    }
                }
                map["sr"] = srAccum
            }
            return map
        }

        /**
         * Checks whether the active path has usable measurements.
         * @param api source of the current path metrics
         * @return True if the active server or site route has a valid measurement
         */
        @JvmStatic
        suspend fun isPathAvailable(api: StatsApi): Boolean {
            // When both sections are present, iwan decides whenever it has an active server, and
            // sr is only consulted without one.
            val metrics = api.getPathMetrics() ?: return false
            val iwan = metrics.iwan
            val iwanActive = iwan?.active
            if (iwanActive != null) {
                val bestServer = iwan?.servers?.firstOrNull { it.serverId == iwanActive.serverId }
                // Any positive latency indicates success
                return (bestServer?.latencyMs ?: 0) >= 1
            }
            val sr = metrics.sr
            val srActive = sr?.active
            if (srActive != null) {
                val bestGroup = sr?.srs
                    ?.firstOrNull { it.id == srActive.groupId }
                val bestMetrics = bestGroup?.sr
                    ?.firstOrNull { stats ->
                        stats.id == srActive.srId
                    }
                // The active site route must exist in its group, report a bandwidth of at least 0
                // and have full-path data; otherwise the path is unavailable.
                if (bestMetrics == null
                    || bestMetrics.bandwidth < 0
                    || bestMetrics.fullPath == null) {
                    return false
                }
                return true
            }
            return false
        }

        /**
         * Parses a keepalive response and decodes its `sr_update` block separately.
         *
         * A malformed `sr_update` block is logged and ignored, so it never fails the whole
         * keepalive decode.
         */
        @JvmStatic
        fun parseKeepalive(body: String): KeepaliveResponse {
            // The body is decoded twice: once as the full response, where errors propagate to the
            // caller, and once as a raw tree to pull out sr_update.
            val response = KeepaliveJson.json.decodeFromString(KeepaliveResponse.serializer(), body)
            val srUpdateElement = KeepaliveJson.json.decodeFromString(JsonElement.serializer(), body)
                .let { root -> if (root is JsonObject) root["sr_update"] else null }

            // A non-object root, an absent key or a JSON null all leave the first decode
            // untouched.
            if (srUpdateElement == null || srUpdateElement is JsonNull) {
                return response
            }
            return try {
                val srUpdate = KeepaliveJson.json.decodeFromJsonElement(SrUpdateRef.serializer(), srUpdateElement)
                response.copy(srUpdate = srUpdate)
            } catch (e: Exception) {
                // Only the exception's class name is logged; the response is returned without the
                // update rather than failing.
                logErrorGlobal(
                    "Ignoring malformed keepalive sr_update",
                    mapOf("error_class" to (e::class.simpleName ?: "unknown"))
                )
                response
            }
        }

        /**
         * Reads at most 1 MB from the stream into a byte array.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun readAllBytes(inputStream: InputStream): ByteArray {
            val outputStream = ByteArrayOutputStream(8192)
            val maxFileSize = 1 * 1024 * 1024 // 1 MB
            val buffer = ByteArray(8192) // 8 KB
            var bytesRead: Int
            var totalBytesRead = 0

            while (totalBytesRead < maxFileSize) {
                // The last read is clamped so the total never passes 1,048,576 bytes; with
                // 1,045,000 read, at most 3,576 more are requested.
                val bytesToRead = minOf(buffer.size, maxFileSize - totalBytesRead)
                bytesRead = inputStream.read(buffer, 0, bytesToRead)
                // Longer input stops at the cap without error, leaving the rest unread in the
                // stream; shorter input ends at end of stream.
                if (bytesRead == -1) break
                outputStream.write(buffer, 0, bytesRead)
                totalBytesRead += bytesRead
            }

            return outputStream.toByteArray()
        }
    }

    /**
     * Creates a Typeface from a given array of font files.
     */
    abstract fun createFromFontFiles(context: Context, files: Array<FontsContractCompat.FontInfo>?, style: Int): Typeface?


    abstract fun createFromFamily(context: Context, family: FontResourcesParserCompat.FontFamilyFilesResourceEntry?, res: Resources?, resId: Int): Typeface?


    fun createFromStream(context: Context, stream: InputStream): Typeface? {
        // A null here means no cache directory or no free name after 100 tries, and nothing was
        // written.
        val tmpFile = createTempFontFile(context) ?: return null
        try {
            // The caller's stream is read to its end but not closed here.
            if (!writeStreamToFile(tmpFile, stream)) return null

            return Typeface.createFromFile(tmpFile.path)
        } catch (e: RuntimeException) {
            // Typeface creation fails with a RuntimeException for an unrecognized or bad font
            return null
        } finally {
            // The temporary file is deleted on every path, success included, so the cache
            // directory does not collect font copies.
            tmpFile.delete()
        }
    }

    /**
     * Creates a Typeface from a given font resource ID.
     */
    fun createFromResource(context: Context, res: Resources, id: Int, path: String?, style: Int): Typeface? {
        val tmpFile = createTempFontFile(context) ?: return null
        try {
            if (!writeResourceToFile(tmpFile, res, id)) return null

            // Only the resource id is used to find the font data; the file copy is what Typeface
            // reads.
            return Typeface.createFromFile(tmpFile.path)
        } catch (e: RuntimeException) {
            return null
        } finally {
            tmpFile.delete()
        }
    }

    fun findBestMatch(style: Int, files: Array<FontsContractCompat.FontInfo>): FontsContractCompat.FontInfo? {
        // Styles without the BOLD bit target weight 400 and those with it target 700; ITALIC alone
        // selects the italic target.
        val targetWeight = if ((style and Typeface.BOLD) == 0) 400 else 700
        val targetItalic = (style and Typeface.ITALIC) != 0

        // Lowest score wins; the first file is kept on ties
        return files.minByOrNull { file ->
            var score = Math.abs(file.weight - targetWeight) * 2
            if (file.isItalic != targetItalic) {
                score += 1
            }
            score
        }
    }
}
