/*
 * Immutable record of an update check: whether an update happened, plus version and hash strings.
 * The flag-taking constructor substitutes false and empty strings for fields whose seenFlags bit
 * is clear, so absent fields get non-null defaults. equals, hashCode and toString cover all three
 * fields.
 */
package keepalive;

import kotlin.jvm.internal.Intrinsics;

public final class SrUpdateRef {
    public static final SrUpdateRefCompanion Companion = new SrUpdateRefCompanion();

    /**
     * Static shortcut that delegates to Companion.serializer().
     */
    public static kotlinx.serialization.KSerializer<SrUpdateRef> serializer() {
        return Companion.serializer();
    }

    public final boolean updated;
    public final String version;
    public final String hash;

    public SrUpdateRef(int seenFlags, boolean updated, String version, String hash) {
        // Bit 1 is updated, bit 2 is version and bit 4 is hash. Example: seenFlags 4 gives updated
        // false, an empty version, and hash as decoded.
        if ((seenFlags & 1) == 0) {
            this.updated = false;
        } else {
            this.updated = updated;
        }
        if ((seenFlags & 2) == 0) {
            this.version = "";
        } else {
            this.version = version;
        }
        if ((seenFlags & 4) == 0) {
            this.hash = "";
        } else {
            this.hash = hash;
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SrUpdateRef)) {
            return false;
        }
        SrUpdateRef srUpdateRef = (SrUpdateRef) other;
        if (this.updated != srUpdateRef.updated || !Intrinsics.areEqual(this.version, srUpdateRef.version) || !Intrinsics.areEqual(this.hash, srUpdateRef.hash)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds updated, version and hash with multiplier 31. version and hash are dereferenced
        // directly, relying on the non-null defaults above.
        return this.hash.hashCode() + (Boolean.hashCode(this.updated) * 31 + this.version.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        // The toString label is SRUpdateRef, which matches the last segment of the serial name
        // rather than the class name.
        StringBuilder sb = new StringBuilder("SRUpdateRef(updated=");
        sb.append(this.updated);
        sb.append(", version=");
        sb.append(this.version);
        sb.append(", hash=");
        return sb.append(this.hash).append(")").toString();
    }
}
