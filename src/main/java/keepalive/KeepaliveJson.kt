package keepalive

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json

/** The one Json of the keepalive RPC: keys the client does not know are skipped, defaults are left out. */
object KeepaliveJson {
    val json = Json { ignoreUnknownKeys = true }

    fun <T> encodeToString(serializer: SerializationStrategy<T>, value: T): String =
        json.encodeToString(serializer, value)
}
