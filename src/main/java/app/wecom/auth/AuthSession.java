/*
 * Owns the single pending Flutter reply for a WeCom sign-in and settles it once. dispatchResult
 * maps raw outcomes to AuthSuccessMap or AuthFailure. completeWith cancels any scheduled timeout
 * and then sends the reply.
 */
package app.wecom.auth;

import android.os.Handler;

import auth.support.AuthUtils;

import io.flutter.plugin.common.MethodChannel;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.MapsKt;

import util.ConfigStore;

public final class AuthSession {
    public final ConfigStore handlerHolder;
    public MethodChannel.Result pendingResult;
    public final WeComAuthPlugin plugin;
    public final long timeoutMillis;
    public TimeoutState timeoutTask;

    public AuthSession(WeComAuthPlugin plugin) {
        this.plugin = plugin;
        // Sixty seconds, in milliseconds.
        this.timeoutMillis = 60000L;
        this.handlerHolder = new ConfigStore(9);
        // Registering in the constructor makes this the session that receivers and event handlers
        // deliver outcomes to, replacing any earlier one.
        plugin.session = this;
    }

    public final void completeWith(AuthUtils outcome) {
        TimeoutState timeoutState = this.timeoutTask;
        if (timeoutState != null) {
            ((Handler) timeoutState.handlerHolder.handler).removeCallbacks(timeoutState.timeoutTask);
        }
        this.timeoutTask = null;
        MethodChannel.Result result = this.pendingResult;
        if (result == null) {
            return;
        }
        // Cleared before replying, so a second outcome finds no result and returns instead of
        // replying twice.
        this.pendingResult = null;
        if (outcome instanceof AuthSuccessMap) {
            result.success(((AuthSuccessMap) outcome).map);
        } else if (!(outcome instanceof AuthFailure)) {
            throw new NoWhenBranchMatchedException();
        } else {
            AuthFailure authFailure = (AuthFailure) outcome;
            result.error(authFailure.code, authFailure.message, null);
        }
    }

    public final void dispatchResult(AuthUtils outcome) {
        // Only AuthSuccess, AuthCancelled and AuthFailed are accepted; any other type throws.
        // Example: AuthSuccess("abc", "s1") replies with the map {code=abc, state=s1}.
        if (outcome instanceof AuthSuccess) {
            AuthSuccess authSuccess = (AuthSuccess) outcome;
            if (authSuccess.code.length() == 0) {
                completeWith(new AuthFailure("wecom_code_missing", "WeCom returned no authorization code"));
                return;
            }
            completeWith(new AuthSuccessMap(MapsKt.mapOf(new Pair<>("code", authSuccess.code), new Pair<>("state", authSuccess.state))));
        } else if (outcome instanceof AuthCancelled) {
            completeWith(new AuthFailure("wecom_user_cancelled", "WeCom sign-in was cancelled"));
        } else if (!(outcome instanceof AuthFailed)) {
            throw new NoWhenBranchMatchedException();
        } else {
            completeWith(new AuthFailure("wecom_auth_failed", ((AuthFailed) outcome).reason));
        }
    }
}
