/*
 * Exposes one process-wide Flutter plugin that owns a method channel and gives native push code a
 * way to report tokens. Flutter's engine attach and detach calls set and clear the channel's call
 * handler. Native loaders may call onGetPushToken from any thread; it reposts onto the main
 * looper, where it logs the token and its source. Every method invoked over the channel is
 * answered as not implemented.
 */
package com.quavatro.ikpush.platform;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.quavatro.ingkee.logger.IKLog;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class PushBridgePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private static final String NAME = "com.talrivan.cupid/pushBridge";

    /**
     * Initialization-on-demand holder: the JVM creates the instance the first time getInstance
     * touches this class, lazily and without explicit locking.
     */
    private static class SingleHolder {
        private static final PushBridgePlugin instance = new PushBridgePlugin();
    }

    public static PushBridgePlugin getInstance() {
        return SingleHolder.instance;
    }

    /**
     * Bound to the main looper, so posted work runs on the UI thread whatever thread the caller is
     * on.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until onAttachedToEngine assigns it.
     */
    public MethodChannel channel;

    private PushBridgePlugin() {
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // Each engine attach builds a new channel and overwrites this field, because one shared
        // instance serves every attach.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), NAME);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Only the call handler is cleared; the channel field keeps its last value.
        channel.setMethodCallHandler(null);
    }

    //===============================bridge=======================================================

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        IKLog.i("oaid_um_流程", "CommonBridgePlugin onMethodCall method=" + call.method);
        // No method names are matched, so every call from Dart falls through to notImplemented.
        switch (call.method) {
            default: {
                result.notImplemented();
                break;
            }
        }
    }

    public void onGetPushToken(String pushToken, String from){
        // Posting defers the work, so this returns at once and the log line is written later on
        // the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // An exception while building or writing the log line is caught and logged under
                // another tag, so it does not propagate on the main thread.
                try {
                    IKLog.i("onGetPushToken", "initTxPush onGetPushToken 开始回传 from=" + from + " ;token=" + pushToken);
                } catch (Exception e) {
                    IKLog.i("❌❌wu PushBridgePlugin", "onGetPushToken e=" + e);
                }
            }
        });
    }

    /**
     * ActivityAware requires these activity lifecycle hooks, but none of them does anything.
     */
    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {

    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {

    }

    @Override
    public void onDetachedFromActivity() {

    }
}
