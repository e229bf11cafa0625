/*
 * Turns a WeCom SDK response into one of three raw outcomes: AuthSuccess, AuthCancelled or
 * AuthFailed. The outcome goes to the plugin's current AuthSession, which maps it to a Flutter
 * reply. The session is read once from the owner on entry, and when it is null every branch
 * returns without reporting anything.
 */
package app.wecom.auth;

import com.tencent.wework.api.IWWAPIEventHandler;
import com.tencent.wework.api.model.BaseMessage;
import com.tencent.wework.api.model.WWAuthMessage;

public final class AuthEventHandler implements IWWAPIEventHandler {
    public final WeComAuthPlugin owner;

    public AuthEventHandler(WeComAuthPlugin plugin) {
        this.owner = plugin;
    }

    @Override // com.tencent.wework.api.IWWAPIEventHandler
    public final void handleResp(BaseMessage message) {
        AuthSession authSession = this.owner.session;
        if (message instanceof WWAuthMessage.Resp) {
            WWAuthMessage.Resp resp = (WWAuthMessage.Resp) message;
            String code = resp.code;
            if (code != null) {
                code.length();
            }
            String state = resp.state;
            if (state != null) {
                state.length();
            }
            int errCode = resp.errCode;
            if (errCode != 0) {
                if (errCode != 1) {
                    if (authSession != null) {
                        String errMsg = resp.errMsg;
                        if (errMsg == null) {
                            errMsg = "";
                        }
                        // Example: errCode -3 with a null errMsg yields the reason "errCode=-3 ",
                        // trailing space included.
                        authSession.dispatchResult(new AuthFailed("errCode=" + errCode + " " + errMsg));
                        return;
                    }
                    return;
                }
                // errCode 1 is the user's cancellation, with or without an errMsg
                if (authSession != null) {
                    authSession.dispatchResult(AuthCancelled.INSTANCE);
                }
                return;
            }
            if (authSession != null) {
                String respCode = resp.code;
                String respState = resp.state;
                // A null code or state becomes an empty string; dispatchResult later rejects an
                // empty code as wecom_code_missing.
                authSession.dispatchResult(new AuthSuccess(respCode == null ? "" : respCode, respState != null ? respState : ""));
                return;
            }
            return;
        }
        if (authSession != null) {
            // Any message that is not an auth response is reported as a failure rather than
            // ignored.
            authSession.dispatchResult(new AuthFailed("unexpected WeCom response"));
        }
    }
}
