package app.vpn2

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import server.ServerInfo as SrGroup
import vpn.state.ServerInfo

/** The server list: IWAN servers and SR groups. */
data class ServerList(val servers: List<ServerInfo>, val srGroups: List<SrGroup>) {
    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** Parses the decrypted or fetched JSON, `{"servers": [...], "sr_groups": [...]}`. */
        fun parse(text: String): ServerList {
            val list = json.decodeFromString(ServerListJson.serializer(), text)
            return ServerList(list.servers.map { ServerInfo(it.id, it.name, it.hostname, it.address, it.port, it.ip) }, list.srGroups)
        }
    }
}

@Serializable
private class ServerListJson(val servers: List<ServerJson>, @SerialName("sr_groups") val srGroups: List<SrGroup>)

@Serializable
private class ServerJson(val id: String, val name: String, val hostname: String, val address: String, val port: Int, val ip: String? = null)

/** Holds the current server list and the provider URL it can be fetched from. */
class ServerListManagerImpl {
    @Volatile
    var serverListUrl: URL? = null
        private set

    @Volatile
    var serverList = ServerList(emptyList(), emptyList())
        private set

    val servers: List<ServerInfo> get() = serverList.servers
    val srGroups: List<SrGroup> get() = serverList.srGroups

    /** Throws MalformedURLException for a URL that doesn't parse. */
    fun setServerListUrl(url: String) {
        serverListUrl = URL(url)
    }

    fun update(list: ServerList) {
        serverList = list
    }

    fun clear() {
        serverList = ServerList(emptyList(), emptyList())
    }

    /** GETs the list from the provider URL; a status other than 200 fails with "HTTP <code> <message>". */
    fun fetchServerList(): String {
        val url = serverListUrl ?: throw IllegalStateException("Server list URL not set")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) throw IOException("HTTP $code ${connection.responseMessage}")
            return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            connection.disconnect()
        }
    }
}
