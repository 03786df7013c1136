// Stand-in for Flutter's BasicMessageChannel (the engine is a host, not rebuilt).
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;

    /**
     * The codec is ignored, so values reach Dart unencoded.
     */
    public BasicMessageChannel(BinaryMessenger messenger, String name, StandardMessageCodec codec) {
        this.messenger = messenger;
        this.name = name;
    }

    public void send(T message) {
        messenger.sendToDart(name, "message", null, message, null);
    }
}
