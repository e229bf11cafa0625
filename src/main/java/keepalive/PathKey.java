/*
 * Immutable identity of a path, combining a PathKind with server, group and sr ids.
 * SampleAggregator uses it inside its map keys to group samples per path.
 */
package keepalive;

public final class PathKey {
    public final PathKind kind;
    public final int serverId;
    public final int groupId;
    public final int srId;

    public PathKey(PathKind kind, int serverId, int groupId, int srId) {
        this.kind = kind;
        this.serverId = serverId;
        this.groupId = groupId;
        this.srId = srId;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PathKey)) {
            return false;
        }
        PathKey pathKey = (PathKey) other;
        // Two keys match only when all four fields match. kind is compared with !=, that is, by
        // identity.
        if (this.kind != pathKey.kind || this.serverId != pathKey.serverId || this.groupId != pathKey.groupId || this.srId != pathKey.srId) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds kind, serverId, groupId and srId in that order with multiplier 31. These are the
        // same fields equals checks, so equal keys hash equally.
        return Integer.hashCode(this.srId) + ((this.kind.hashCode() * 31 + Integer.hashCode(this.serverId)) * 31 + Integer.hashCode(this.groupId)) * 31;
    }

    @Override
    public final String toString() {
        return "PathKey(kind=" + this.kind + ", serverId=" + this.serverId + ", groupId=" + this.groupId + ", srId=" + this.srId + ')';
    }
}
