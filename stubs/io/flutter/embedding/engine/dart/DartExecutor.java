// Stand-in for the Flutter embedding's DartExecutor (not served here). It is the engine's messenger, and plays the
// Dart side for the start and the tests: invokeMethod delivers a call to a named channel, listen subscribes to a
// named event channel.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DartExecutor implements BinaryMessenger {
    private final Map<String, Object> handlers = new ConcurrentHashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public Object getHandler(String channel) {
        return handlers.get(channel);
    }

    /** Delivers a call as the Dart side would; a channel with no handler answers notImplemented. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        Object handler = handlers.get(channel);
        if (handler instanceof MethodChannel.MethodCallHandler) {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), result);
        } else {
            result.notImplemented();
        }
    }

    /** Subscribes to an event channel; false when nothing is registered under that name. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
        Object handler = handlers.get(channel);
        if (!(handler instanceof EventChannel.StreamHandler)) {
            return false;
        }
        ((EventChannel.StreamHandler) handler).onListen(arguments, sink);
        return true;
    }
}
