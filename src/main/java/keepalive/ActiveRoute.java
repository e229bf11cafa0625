/*
 * Holds one server id and compares by it. The flag-taking constructor rejects input that lacked
 * the id.
 */
package keepalive;

/** The active IWAN server (serial name IwanActive); server_id is required. */
public final class ActiveRoute {
    public final int serverId;

    public ActiveRoute(int serverId) {
        this.serverId = serverId;
    }

    public ActiveRoute(int seenFlags, int serverId) {
        // Bit 1 is server_id. For example, seenFlags 0 gives 0 & 1 = 0 and throws a missing-field
        // error, while seenFlags 1 keeps the id.
        if (1 != (seenFlags & 1)) {
            kotlinx.serialization.internal.PluginExceptionsKt.throwMissingFieldException(seenFlags, 1, IwanActiveSerializer.descriptor);
            throw null;
        }
        this.serverId = serverId;
    }

    @Override
    public final boolean equals(Object other) {
        // Equality and the hash depend only on serverId.
        return this == other || (other instanceof ActiveRoute && this.serverId == ((ActiveRoute) other).serverId);
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.serverId);
    }

    @Override
    public final String toString() {
        return "ActiveRoute(serverId=" + this.serverId + ')';
    }
}
