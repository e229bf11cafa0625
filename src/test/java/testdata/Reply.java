package testdata;

import io.flutter.plugin.common.MethodChannel;

/** A reply as the Dart side sees it: "success", "error CODE" or "notImplemented", and the value. */
public final class Reply implements MethodChannel.Result {
    public String kind;
    public Object value;

    @Override
    public void success(Object result) {
        kind = "success";
        value = result;
    }

    @Override
    public void error(String code, String message, Object details) {
        kind = "error " + code;
        value = message;
    }

    @Override
    public void notImplemented() {
        kind = "notImplemented";
    }
}
