/*
 * Answers three Dart queries on the trace channel with values read from Tracer: the recorded trace
 * events, the first event's begin time and whether the start was hot; any other method is reported
 * as not implemented. Both registration paths install a handler that only reads Tracer, so the
 * plugin keeps no state beyond its channel.
 */
package io.flutter.plugins;

import androidx.annotation.NonNull;

import com.talrivan.cupid.utils.Tracer;

import io.flutter.app.FlutterActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class TracePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler{
    private static final String CHANNEL_NAME = "com.talrivan.cupid/trace_plugin";
    private MethodChannel channel;

    /**
     * Older-embedding path: it skips registration when a plugin under this name is already
     * present, and it keeps no field for the channel it creates.
     */
    public static void registerWith(@NonNull FlutterActivity activity) {
        if (activity.hasPlugin(CHANNEL_NAME)) {
            // short circuit plugin registration if a plugin with the given name is already registered
            return;
        }
        MethodChannel channel = new MethodChannel(activity.getFlutterView(), CHANNEL_NAME);
        channel.setMethodCallHandler(new TracePlugin());
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL_NAME);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if(call.method.equals("dumpTraceEvent")) {
            result.success(Tracer.dumpTraceEvent());
        } else if(call.method.equals("dumpFirstEventBeginTime")) {
            result.success(Tracer.TracerStatus.dumpFirstEventBeginTime());
        } else if(call.method.equals("dumpHotStartStatus")) {
            result.success(Tracer.TracerStatus.isHotStart());
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }
}
