// Stand-in for the Flutter engine's DartExecutor (the engine is a host, not rebuilt). It is the
// engine's BinaryMessenger: native handlers are kept per channel and called in process. The Dart
// side is played by tests and the start console through call, listen and received.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, Object> handlers = new ConcurrentHashMap<>();
    private final List<Message> received = new ArrayList<>();
    private volatile Consumer<Message> receiver;
    private volatile boolean executingDart;

    public boolean isExecutingDart() {
        return executingDart;
    }

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        // Only sets the flag; Flutter's DartExecutor starts running the Dart entrypoint, while
        // here no Dart code ever runs.
        executingDart = true;
    }

    @Override
    public void setChannelHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void sendToDart(String channel, String kind, String name, Object value, MethodChannel.Result reply) {
        Message message = new Message(channel, kind, name, value);
        synchronized (received) {
            received.add(message);
        }
        Consumer<Message> current = receiver;
        if (current != null) {
            current.accept(message);
        }
        // A native call into Dart is always answered notImplemented here, since no Dart handler
        // runs; a real engine passes the Dart handler's answer back.
        if (reply != null) {
            reply.notImplemented();
        }
    }

    /** Dart side: calls a method of a native method channel; the reply may come later. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        Object handler = handlers.get(channel);
        if (!(handler instanceof MethodChannel.MethodCallHandler)) {
            reply.notImplemented();
            return reply;
        }
        try {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            reply.error("error", e.getMessage(), Log.getStackTraceString(e));
        }
        return reply;
    }

    /** Dart side: listens to a native event channel; its events arrive in received. */
    public void listen(String channel, Object arguments) {
        Object handler = handlers.get(channel);
        if (handler instanceof EventChannel.StreamHandler) {
            ((EventChannel.StreamHandler) handler).onListen(arguments, new EventChannel.EventSink() {
                @Override
                public void success(Object event) {
                    sendToDart(channel, "event", null, event, null);
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    sendToDart(channel, "error", errorCode, errorMessage, null);
                }

                @Override
                public void endOfStream() {
                    sendToDart(channel, "end", null, null, null);
                }
            });
        }
    }

    /** Dart side: everything native code has sent so far, oldest first. */
    public List<Message> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Dart side: also hands each message to the receiver as it arrives. */
    public void setReceiver(Consumer<Message> receiver) {
        this.receiver = receiver;
    }

    public static class DartEntrypoint {
        public static DartEntrypoint createDefault() {
            return new DartEntrypoint();
        }
    }

    /** What native code sent to Dart. */
    public static final class Message {
        public final String channel;
        public final String kind;
        public final String name;
        public final Object value;

        Message(String channel, String kind, String name, Object value) {
            this.channel = channel;
            this.kind = kind;
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return "<- " + channel + " " + kind + (name == null ? "" : " " + name) + ": " + value;
        }
    }

    /** The reply to a Dart call: answered once. */
    public static final class Reply implements MethodChannel.Result {
        private String kind;
        public Object value;
        public String code;
        public String message;

        public synchronized boolean isDone() {
            return kind != null;
        }

        public synchronized boolean isSuccess() {
            return "success".equals(kind);
        }

        public synchronized boolean isNotImplemented() {
            return "notImplemented".equals(kind);
        }

        @Override
        public synchronized void success(Object result) {
            if (kind == null) {
                kind = "success";
                value = result;
            }
        }

        @Override
        public synchronized void error(String errorCode, String errorMessage, Object errorDetails) {
            if (kind == null) {
                kind = "error";
                code = errorCode;
                message = errorMessage;
                value = errorDetails;
            }
        }

        @Override
        public synchronized void notImplemented() {
            if (kind == null) {
                kind = "notImplemented";
            }
        }

        @Override
        public synchronized String toString() {
            if (kind == null) {
                return "(no reply yet)";
            }
            switch (kind) {
                case "success":
                    return "success: " + value;
                case "error":
                    return "error: " + code + ", " + message;
                default:
                    return "not implemented";
            }
        }
    }
}
