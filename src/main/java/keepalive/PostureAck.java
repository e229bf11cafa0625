/*
 * Holds a status string and an optional UserNotice as an immutable value, built through the
 * bitmask constructor that PostureAckSerializer calls. A missing status becomes empty and a
 * missing notice becomes null. equals, hashCode and toString cover both fields.
 */
package keepalive;

public final class PostureAck {
    public static final PostureAckCompanion Companion = new PostureAckCompanion();
    public final String status;
    public final UserNotice userNotice;

    public PostureAck(int seen, String status, UserNotice userNotice) {
        // With seen = 1, status is kept and userNotice is null; with seen = 2, status is empty.
        if ((seen & 1) == 0) this.status = ""; else this.status = status;
        if ((seen & 2) == 0) this.userNotice = null; else this.userNotice = userNotice;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PostureAck)) {
            return false;
        }
        PostureAck other = (PostureAck) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.status, other.status)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.userNotice, other.userNotice)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = this.status.hashCode();
        result = result * 31 + (this.userNotice != null ? this.userNotice.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        return "PostureAck(status=" + this.status + ", userNotice=" + this.userNotice + ")";
    }
}
