/*
 * Holds the record that KeepaliveConfigFileSerializer reads and writes: four strings, a
 * KeepaliveEndpoint and an AuthCredentials. It is immutable, and equals, hashCode and toString
 * cover all six fields, with the nested objects compared by their own equals. The serializer
 * builds instances through the bitmask constructor, which fills each field the input omitted with
 * an empty string or a freshly built default object, so omitted fields are not null.
 */
package keepalive;

public final class KeepaliveConfigFile {
    public static final KeepaliveConfigFileCompanion Companion = new KeepaliveConfigFileCompanion();
    public final String domain;
    public final String type;
    public final String oemName;
    public final String deviceId;
    public final KeepaliveEndpoint keepalive;
    public final AuthCredentials credentials;

    public KeepaliveConfigFile(String domain, String type, String oemName, String deviceId, KeepaliveEndpoint keepalive, AuthCredentials credentials) {
        // Only oemName and credentials are null-checked here; the other arguments are stored as
        // given.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(oemName, "oemName");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(credentials, "credentials");
        this.domain = domain;
        this.type = type;
        this.oemName = oemName;
        this.deviceId = deviceId;
        this.keepalive = keepalive;
        this.credentials = credentials;
    }

    // Compiled $serializer constructor (seen-bitmask variant)
    public KeepaliveConfigFile(int seen, String domain, String type, String oemName, String deviceId, KeepaliveEndpoint keepalive, AuthCredentials credentials) {
        // Bits 1, 2, 4, 8, 16 and 32 match elements 0 to 5 in KeepaliveConfigFileSerializer. For
        // seen = 48, only keepalive and credentials take the arguments, and the four strings
        // become empty.
        if ((seen & 1) == 0) this.domain = ""; else this.domain = domain;
        if ((seen & 2) == 0) this.type = ""; else this.type = type;
        if ((seen & 4) == 0) this.oemName = ""; else this.oemName = oemName;
        if ((seen & 8) == 0) this.deviceId = ""; else this.deviceId = deviceId;
        // A missing keepalive or credentials element gets a freshly built default, which equals
        // the object serialize compares against when deciding whether to skip that element.
        if ((seen & 16) == 0) this.keepalive = new KeepaliveEndpoint(); else this.keepalive = keepalive;
        if ((seen & 32) == 0) this.credentials = new AuthCredentials(); else this.credentials = credentials;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof KeepaliveConfigFile)) {
            return false;
        }
        KeepaliveConfigFile other = (KeepaliveConfigFile) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.domain, other.domain)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.type, other.type)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.oemName, other.oemName)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.deviceId, other.deviceId)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.keepalive, other.keepalive)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.credentials, other.credentials)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the six field hashes with the multiplier 31, in the same field order equals uses.
        int result = this.domain.hashCode();
        result = result * 31 + this.type.hashCode();
        result = result * 31 + this.oemName.hashCode();
        result = result * 31 + this.deviceId.hashCode();
        result = result * 31 + this.keepalive.hashCode();
        result = result * 31 + this.credentials.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("KeepaliveConfigFile(domain=").append(this.domain);
        sb.append(", type=").append(this.type);
        sb.append(", oemName=").append(this.oemName);
        sb.append(", deviceId=").append(this.deviceId);
        sb.append(", keepalive=").append(this.keepalive);
        sb.append(", credentials=").append(this.credentials);
        sb.append(")");
        return sb.toString();
    }
}
