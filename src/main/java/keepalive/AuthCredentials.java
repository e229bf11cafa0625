/*
 * Holds five credential strings as an immutable value, each defaulting to the empty string. The
 * no-argument constructor builds the all-empty default that KeepaliveConfigFile uses when its
 * credentials element is missing. The bitmask constructor lets a deserializer supply only the
 * fields it actually read. equals and hashCode compare all five fields, so two instances with the
 * same strings count as equal, including in the default-skipping check of
 * KeepaliveConfigFileSerializer.
 */
package keepalive;

public final class AuthCredentials {
    /**
     * Static entry point whose serializer() returns AuthCredentialsSerializer.INSTANCE.
     */
    public static final AuthCredentialsCompanion Companion = new AuthCredentialsCompanion();
    public final String accessToken;
    public final String refreshToken;
    public final String appId;
    public final String appSecret;
    public final String deviceId;

    public AuthCredentials() {
        this.accessToken = "";
        this.refreshToken = "";
        this.appId = "";
        this.appSecret = "";
        this.deviceId = "";
    }

    // Compiled $serializer constructor (seen-bitmask variant)
    public AuthCredentials(int seen, String accessToken, String refreshToken, String appId, String appSecret, String deviceId) {
        // Each bit of seen marks one field as read, in element order from bit 1 for accessToken to
        // bit 16 for deviceId. For seen = 5 (binary 101), accessToken and appId take the
        // arguments, and the other three become empty whatever was passed for them.
        if ((seen & 1) == 0) this.accessToken = ""; else this.accessToken = accessToken;
        if ((seen & 2) == 0) this.refreshToken = ""; else this.refreshToken = refreshToken;
        if ((seen & 4) == 0) this.appId = ""; else this.appId = appId;
        if ((seen & 8) == 0) this.appSecret = ""; else this.appSecret = appSecret;
        if ((seen & 16) == 0) this.deviceId = ""; else this.deviceId = deviceId;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AuthCredentials)) {
            return false;
        }
        AuthCredentials other = (AuthCredentials) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.accessToken, other.accessToken)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.refreshToken, other.refreshToken)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.appId, other.appId)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.appSecret, other.appSecret)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.deviceId, other.deviceId)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the five string hashes with the multiplier 31 in declaration order, over the same
        // fields equals compares, so equal objects hash alike.
        int result = this.accessToken.hashCode();
        result = result * 31 + this.refreshToken.hashCode();
        result = result * 31 + this.appId.hashCode();
        result = result * 31 + this.appSecret.hashCode();
        result = result * 31 + this.deviceId.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("AuthCredentials(accessToken=").append(this.accessToken);
        sb.append(", refreshToken=").append(this.refreshToken);
        sb.append(", appId=").append(this.appId);
        sb.append(", appSecret=").append(this.appSecret);
        sb.append(", deviceId=").append(this.deviceId);
        sb.append(")");
        return sb.toString();
    }
}
