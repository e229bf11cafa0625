package app.auth

/**
 * The fragment buffer: keeps the fragments of each packet id until the last one and every index
 * before it have come, then gives back the whole packet. Only the newest packet ids are kept.
 */
class PermissionDeniedCreator {
    private val pending = LinkedHashMap<Int, MutableMap<Int, ByteArray>>()
    private val lastIndex = HashMap<Int, Int>()

    @Synchronized
    fun reassemble(fragment: PacketMessage): ByteArray? {
        val parts = pending.getOrPut(fragment.packetId) { HashMap() }
        parts[fragment.fragmentIndex] = fragment.data.copyOf(fragment.fragmentLength)
        if (fragment.isLastFragment == 1) lastIndex[fragment.packetId] = fragment.fragmentIndex
        val last = lastIndex[fragment.packetId]
        if (last == null || (0..last).any { it !in parts }) {
            if (pending.size > MAX_PENDING) {
                val oldest = pending.keys.first()
                pending.remove(oldest)
                lastIndex.remove(oldest)
            }
            return null
        }
        pending.remove(fragment.packetId)
        lastIndex.remove(fragment.packetId)
        return (0..last).fold(ByteArray(0)) { whole, index -> whole + parts.getValue(index) }
    }

    @Synchronized
    fun clear() {
        pending.clear()
        lastIndex.clear()
    }

    private companion object {
        const val MAX_PENDING = 64
    }
}
