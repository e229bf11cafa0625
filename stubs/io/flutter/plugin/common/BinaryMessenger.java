// Stand-in for the Flutter embedding (not served here): a plain in-process messenger. Channels register their
// handler by name; no binary codec, values pass as Java objects.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Registers (or, with null, removes) the handler of a named channel. */
    void setHandler(String channel, Object handler);

    /** The handler registered for a channel, or null. */
    Object getHandler(String channel);
}
