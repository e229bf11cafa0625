/*
 * Final failure outcome holding the error code and message that AuthSession.completeWith passes to
 * the Flutter result's error call; equality covers both fields.
 */
package app.wecom.auth;

import auth.support.AuthUtils;

import kotlin.jvm.internal.Intrinsics;

public final class AuthFailure extends AuthUtils {
    public final String code;
    public final String message;

    public AuthFailure(String code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AuthFailure)) {
            return false;
        }
        AuthFailure authFailure = (AuthFailure) obj;
        if (!Intrinsics.areEqual(this.code, authFailure.code)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.message, authFailure.message)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines as 31 times the code's hash plus the message's hash, e.g. hashes 2 and 5 give
        // 67; both fields must be non-null.
        int hashCode = this.code.hashCode() * 31;
        return this.message.hashCode() + hashCode;
    }

    @Override
    public final String toString() {
        return "Failure(code=" + this.code + ", message=" + this.message + ')';
    }
}
