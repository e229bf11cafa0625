/*
 * Raw success outcome holding the authorization code and state from WeCom, compared by both
 * fields. AuthSession turns it into the code/state map, or into a wecom_code_missing failure when
 * the code is empty.
 */
package app.wecom.auth;

import auth.support.AuthUtils;

import kotlin.jvm.internal.Intrinsics;

public final class AuthSuccess extends AuthUtils {
    public final String code;
    public final String state;

    public AuthSuccess(String code, String state) {
        this.code = code;
        this.state = state;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AuthSuccess)) {
            return false;
        }
        AuthSuccess authSuccess = (AuthSuccess) obj;
        if (!Intrinsics.areEqual(this.code, authSuccess.code)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.state, authSuccess.state)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Both fields must be non-null here; AuthEventHandler substitutes empty strings for
        // missing values.
        int hashCode = this.code.hashCode() * 31;
        return this.state.hashCode() + hashCode;
    }

    @Override
    public final String toString() {
        return "Success(code=" + this.code + ", state=" + this.state + ')';
    }
}
