/*
 * Raw failure outcome carrying a free-text reason, compared and hashed by that reason alone.
 */
package app.wecom.auth;

import auth.support.AuthUtils;

import kotlin.jvm.internal.Intrinsics;

public final class AuthFailed extends AuthUtils {
    /**
     * Becomes the message of the wecom_auth_failed error that AuthSession sends back.
     */
    public final String reason;

    public AuthFailed(String reason) {
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AuthFailed)) {
            return false;
        }
        return Intrinsics.areEqual(this.reason, ((AuthFailed) obj).reason);
    }

    @Override
    public final int hashCode() {
        // Unlike equals, this dereferences reason, so the reason must be non-null.
        return this.reason.hashCode();
    }

    @Override
    public final String toString() {
        return "Failed(reason=" + this.reason + ")";
    }
}
