package connection

/** What the keepalive report names the server list by: its version label, if known. */
interface ConnectionInfo {
    val label: String?
}
