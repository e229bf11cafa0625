package app.auth;

/** What an OPEN_REJECT says: the mapped error code, its message and the AUTH_VERIFY it echoed. */
public final class RejectInfo {
    public final int code;
    public final String message;
    public final Integer authVerify;

    public RejectInfo(int code, String message, Integer authVerify) {
        this.code = code;
        this.message = message;
        this.authVerify = authVerify;
    }
}
