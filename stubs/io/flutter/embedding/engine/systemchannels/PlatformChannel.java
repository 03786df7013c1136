// Stand-in for Flutter's PlatformChannel (the engine is a host, not rebuilt): the "flutter/platform"
// channel's clipboard calls go to platformMessageHandler, the field that the app reaches by reflection.
package io.flutter.embedding.engine.systemchannels;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Only the three clipboard calls are answered here; the channel's other methods, which Flutter
 * serves (system chrome, sounds, haptics, navigation), all get notImplemented.
 */
public class PlatformChannel {
    public static final String CHANNEL = "flutter/platform";
    private PlatformMessageHandler platformMessageHandler;

    public PlatformChannel(DartExecutor dartExecutor) {
        new MethodChannel(dartExecutor, CHANNEL).setMethodCallHandler((call, result) -> {
            PlatformMessageHandler handler = platformMessageHandler;
            // With no handler set, this stub replies success with null; Flutter returns without
            // replying at all.
            if (handler == null) {
                result.success(null);
                return;
            }
            Map<String, Object> reply = new HashMap<>();
            switch (call.method) {
                case "Clipboard.getData":
                    // The format that the Dart side passes as the arguments is ignored and plain
                    // text is always asked for; Flutter reads that format first.
                    CharSequence text = handler.getClipboardData(ClipboardContentFormat.PLAIN_TEXT);
                    // An empty clipboard still gives a map whose text is null, where Flutter
                    // replies null instead of a map.
                    reply.put("text", text == null ? null : text.toString());
                    result.success(reply);
                    break;
                case "Clipboard.hasStrings":
                    reply.put("value", handler.clipboardHasStrings());
                    result.success(reply);
                    break;
                case "Clipboard.setData":
                    handler.setClipboardData(call.argument("text"));
                    result.success(null);
                    break;
                default:
                    result.notImplemented();
            }
        });
    }

    public void setPlatformMessageHandler(PlatformMessageHandler platformMessageHandler) {
        this.platformMessageHandler = platformMessageHandler;
    }

    public interface PlatformMessageHandler {
        CharSequence getClipboardData(ClipboardContentFormat format);

        void setClipboardData(String text);

        boolean clipboardHasStrings();
    }

    public enum ClipboardContentFormat {
        PLAIN_TEXT
    }

    public enum Brightness {
        LIGHT,
        DARK
    }

    public static class SystemChromeStyle {
        public final Integer statusBarColor;
        public final Brightness statusBarIconBrightness;
        public final Boolean systemStatusBarContrastEnforced;
        public final Integer systemNavigationBarColor;
        public final Brightness systemNavigationBarIconBrightness;
        public final Integer systemNavigationBarDividerColor;
        public final Boolean systemNavigationBarContrastEnforced;

        public SystemChromeStyle(Integer statusBarColor, Brightness statusBarIconBrightness,
                                 Boolean systemStatusBarContrastEnforced, Integer systemNavigationBarColor,
                                 Brightness systemNavigationBarIconBrightness, Integer systemNavigationBarDividerColor,
                                 Boolean systemNavigationBarContrastEnforced) {
            this.statusBarColor = statusBarColor;
            this.statusBarIconBrightness = statusBarIconBrightness;
            this.systemStatusBarContrastEnforced = systemStatusBarContrastEnforced;
            this.systemNavigationBarColor = systemNavigationBarColor;
            this.systemNavigationBarIconBrightness = systemNavigationBarIconBrightness;
            this.systemNavigationBarDividerColor = systemNavigationBarDividerColor;
            this.systemNavigationBarContrastEnforced = systemNavigationBarContrastEnforced;
        }
    }
}
