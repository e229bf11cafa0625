package keepalive

/** The path the connection uses now, if any. */
data class ActiveState(
    @JvmField val present: Boolean = false,
    @JvmField val key: PathKey? = null,
)
