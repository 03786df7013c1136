// Stand-in for the Flutter engine's BinaryMessenger (the engine is a host, not rebuilt): channels
// are dispatched in process, with values as they are and no byte codec.
package io.flutter.plugin.common;

/**
 * Flutter's has send(ByteBuffer) and setMessageHandler(BinaryMessageHandler) in place of these
 * methods.
 */
public interface BinaryMessenger {
    /**
     * Native side: sets, or with null removes, the handler of a channel (a MethodCallHandler,
     * an EventChannel.StreamHandler or a BasicMessageChannel.MessageHandler).
     */
    void setChannelHandler(String channel, Object handler);

    /**
     * Native side to Dart. kind is "method" (name, value: arguments; reply: a MethodChannel.Result
     * or null), "event", "error", "end" or "message".
     */
    void sendToDart(String channel, String kind, String name, Object value, MethodChannel.Result reply);
}
