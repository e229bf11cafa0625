package app.vpn2

import app.auth.PacketMessage

/**
 * Puts fragmented packets back together: the fragments of one packet id are kept by index until
 * the last one has come and every index before it is there.
 */
class FragmentAssembler {
    private val pending = HashMap<Int, HashMap<Int, ByteArray>>()
    private val lastIndex = HashMap<Int, Int>()

    @Synchronized
    fun reassemble(fragment: PacketMessage): ByteArray? {
        val parts = pending.getOrPut(fragment.packetId) { HashMap() }
        parts[fragment.fragmentIndex] = fragment.data.copyOf(fragment.fragmentLength)
        if (fragment.isLastFragment != 0) lastIndex[fragment.packetId] = fragment.fragmentIndex
        val last = lastIndex[fragment.packetId] ?: return null
        if ((0..last).any { it !in parts }) return null
        pending.remove(fragment.packetId)
        lastIndex.remove(fragment.packetId)
        val whole = java.io.ByteArrayOutputStream()
        for (i in 0..last) whole.write(parts.getValue(i))
        return whole.toByteArray()
    }

    @Synchronized
    fun clear() {
        pending.clear()
        lastIndex.clear()
    }
}
