/*
 * Sends a keepalive POST and retries transient failures. sendWithRetry encodes the request once to
 * UTF-8 JSON and calls sendKeepalive up to three times, waiting through retryDelay between tries.
 * sendKeepalive runs the blocking postKeepalive on the IO dispatcher. A shared AtomicReference
 * lets coroutine cancellation disconnect the open connection. postKeepalive sets timeouts, bearer
 * and signed headers, writes the body, and maps the status code to a parsed response or a typed
 * error.
 */
package app.keepalive

import app.typeface.TypefaceUtils
import com.talvirel.unimobile.keepalive.HttpStatusError
import com.talvirel.unimobile.keepalive.UnauthorizedError
import keepalive.AuthCredentials
import keepalive.KeepaliveJson
import keepalive.KeepaliveRequest
import keepalive.KeepaliveResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * HTTP client for the keepalive RPC over plain HttpURLConnection, adding
 * bearer auth and signed headers to each request.
 */
class KeepaliveClient(
    // Suspends before the given retry attempt
    private val retryDelay: suspend (Int) -> Unit
) {

    /**
     * Turns the blocking request into a cancellable suspend call that resumes with the parsed
     * response or with whatever postKeepalive threw.
     */
    suspend fun sendKeepalive(url: String, authConfig: AuthCredentials, body: ByteArray): KeepaliveResponse =
        suspendCancellableCoroutine { continuation ->
            val httpURLConnection = AtomicReference<HttpURLConnection?>(null)
            // Cancellation disconnects the live connection so the blocked IO thread unblocks. If
            // postKeepalive has not stored a connection yet, the reference is null and nothing
            // happens.
            continuation.invokeOnCancellation { httpURLConnection.get()?.disconnect() }
            // The blocking work runs on an IO thread, not on the caller's thread.
            Dispatchers.IO.dispatch(continuation.context, Runnable {
                try {
                    continuation.resume(postKeepalive(url, authConfig, body) { httpURLConnection.set(it) })
                } catch (e: Throwable) {
                    continuation.resumeWithException(e)
                }
            })
        }

    private fun postKeepalive(
        url: String,
        authConfig: AuthCredentials,
        bodyBytes: ByteArray,
        connectionHolder: (HttpURLConnection) -> Unit
    ): KeepaliveResponse {
        // The connection is handed to the holder before any setup or I/O, so a cancellation that
        // arrives mid-request can reach it.
        val connection = URL(url).openConnection() as HttpURLConnection
        connectionHolder(connection)
        try {
            connection.requestMethod = "POST"
            // Connect and read each give up after 5000 ms. The resulting timeout is an
            // IOException, which sendWithRetry may retry.
            connection.setConnectTimeout(5000)
            connection.readTimeout = 5000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("X-Mobile-Api-Version", "3")
            connection.setRequestProperty("Authorization", "Bearer ${authConfig.accessToken}")

            // The signature covers the endpoint, the exact body bytes and a timestamp in whole
            // seconds, for example 12345678 ms becomes 12345.
            val headers = TypefaceUtils.buildSignedHeaders(
                endpoint = url,
                body = bodyBytes,
                appId = authConfig.appId,
                secretKey = authConfig.appSecret,
                timestamp = System.currentTimeMillis() / 1000
            )
            headers.forEach { (key, value) ->
                connection.setRequestProperty(key, value)
            }

            // The body is written and flushed before responseCode is read, because reading the
            // status is what completes the exchange.
            connection.outputStream.use { stream ->
                stream.write(bodyBytes)
                stream.flush()
            }

            val statusCode = connection.responseCode
            when {
                // 401 gets its own error type so that sendWithRetry rethrows it without retrying.
                statusCode == HttpURLConnection.HTTP_UNAUTHORIZED -> {
                    throw UnauthorizedError("unauthorized: status code $statusCode")
                }

                // Only 200 counts as success; any other code, including other 2xx codes, takes
                // this branch.
                statusCode != HttpURLConnection.HTTP_OK -> {
                    // The error body is read only to log its size. A missing or unreadable stream
                    // counts as zero bytes, so the status error is still thrown.
                    val errorBytes = try {
                        connection.errorStream?.use { it.readBytes() } ?: ByteArray(0)
                    } catch (e: Exception) {
                        ByteArray(0)
                    }
                    TypefaceUtils.logWarningWithMetadata(
                        this,
                        "Unexpected keepalive response status",
                        mapOf(
                            "status_code" to statusCode,
                            "body_size" to errorBytes.size
                        ),
                        null
                    )
                    throw HttpStatusError(statusCode)
                }

                else -> {
                    // The response body is decoded as UTF-8 before it is parsed.
                    val responseText = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                    return TypefaceUtils.parseKeepalive(responseText)
                }
            }
        } finally {
            // Disconnect runs both on success and when any error is thrown.
            connection.disconnect()
        }
    }

    suspend fun sendWithRetry(
        endpoint: String,
        authConfig: AuthCredentials,
        request: KeepaliveRequest
    ): KeepaliveResponse {
        // attempt counts the retries already made, and its value is passed to retryDelay.
        var attempt = 0
        var lastError: Exception? = null

        // Encode request to JSON bytes using the shared KeepaliveJson.
        val payload = KeepaliveJson.encodeToString(KeepaliveRequest.serializer(), request)
            .toByteArray(Charsets.UTF_8)

        // Trace: a first IOException sets attempt to 1 and waits, a second sets it to 2 and waits,
        // and a third failure at attempt 2 is rethrown. That gives at most three sends and two
        // delays.
        while (true) {
            if (attempt >= 3) {
                throw lastError ?: IOException("Keepalive failed after 2 retries")
            }
            try {
                // The same encoded payload bytes are reused on every attempt.
                return sendKeepalive(endpoint, authConfig, payload)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: UnauthorizedError) {
                throw error
            } catch (error: Exception) {
                lastError = error
                if (attempt >= 2 || error is CancellationException || error is UnauthorizedError) {
                    throw error
                }
                // A 503, 408 or 429 is retried, while a 404 or 400 is thrown at once.
                if (error is HttpStatusError) {
                    // Only timeouts, rate limiting and server errors are retried
                    val statusCode = error.statusCode
                    if (statusCode != 408 && statusCode != 429 && statusCode !in 500..599) {
                        throw error
                    }
                } else if (error is MalformedURLException || error is ProtocolException ||
                    error is SSLHandshakeException || error is SSLPeerUnverifiedException ||
                    error !is IOException
                ) {
                    throw error
                }
                // Only retryable status codes and IOExceptions other than malformed URL, protocol
                // and TLS verification failures reach this point.
                attempt += 1
                TypefaceUtils.logWarningWithMetadata(
                    this,
                    "Keepalive request failed, retrying",
                    mapOf(
                        "retry" to attempt,
                        "error" to (error.message ?: "unknown")
                    ),
                    null
                )
                // Waits before the next send and receives the retry number, which is 1 or 2.
                retryDelay(attempt)
            }
        }
    }
}
