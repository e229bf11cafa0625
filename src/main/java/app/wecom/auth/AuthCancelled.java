/*
 * Singleton outcome for a user-cancelled sign-in; dispatchResult maps it to wecom_user_cancelled.
 */
package app.wecom.auth;

import auth.support.AuthUtils;

public final class AuthCancelled extends AuthUtils {
    public static final AuthCancelled INSTANCE = new AuthCancelled();
}
