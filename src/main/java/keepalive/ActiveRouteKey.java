/*
 * Holds a group id and an SR id as a value pair. Equality and hashing use both ids. The
 * flag-taking constructor throws unless both were read.
 */
package keepalive;

/** The active SR route (serial name SrActive): its group and SR id, both required. */
public final class ActiveRouteKey {
    public static final SrActiveCompanion Companion = new SrActiveCompanion();
    public final int groupId;
    public final int srId;

    public ActiveRouteKey(int groupId, int srId) {
        this.groupId = groupId;
        this.srId = srId;
    }

    public ActiveRouteKey(int seenFlags, int groupId, int srId) {
        // Bit 1 is groupId and bit 2 is srId, so both must be set. For example, seenFlags 1 gives
        // 1 & 3 = 1 and throws, while 3 passes.
        if (3 != (seenFlags & 3)) {
            kotlinx.serialization.internal.PluginExceptionsKt.throwMissingFieldException(seenFlags, 3, SrActiveSerializer.descriptor);
            throw null;
        }
        this.groupId = groupId;
        this.srId = srId;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ActiveRouteKey)) {
            return false;
        }
        ActiveRouteKey key = (ActiveRouteKey) other;
        return this.groupId == key.groupId && this.srId == key.srId;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns the int itself, so groupId 2 and srId 5 hash to 2 * 31 + 5 =
        // 67.
        return Integer.hashCode(this.groupId) * 31 + Integer.hashCode(this.srId);
    }

    @Override
    public final String toString() {
        return "ActiveRouteKey(groupId=" + this.groupId + ", srId=" + this.srId + ')';
    }
}
