/*
 * Passes push deep-link data from Android intents to Dart. Each handled intent goes through the
 * PushLinkExtractor singleton, which holds the extracted values for both paths. Dart can pull the
 * latest values over the method channel. Link data is also pushed over the event channel whenever
 * a launch or new intent is handled while Dart listens. Intents handled before Dart subscribes are
 * replayed in onListen from the activity's current intent.
 */
package com.talrivan.cupid.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class PushLinkPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    public static final String METHOD_CHANNEL = "com.talrivan.cupid/push";
    public static final String EVENT_CHANNEL = METHOD_CHANNEL + "_event";
    private MethodChannel mMethodChannel;
    /**
     * Non-null only while Dart is subscribed. While it is null, handleLaunchIntent still updates
     * the extractor but sends no event.
     */
    private EventChannel.EventSink mEventSink;
    private EventChannel mEventChannel;

    private Activity mActivity;


    private Handler mHandler;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // Events are posted through this main-looper handler because an EventSink must be called
        // on the platform thread.
        mHandler = new Handler(Looper.getMainLooper());
        // Dart 调用 Java 的方法
        mMethodChannel = new MethodChannel(binding.getBinaryMessenger(), METHOD_CHANNEL);
        mMethodChannel.setMethodCallHandler(this);

        // Java 发送 Event 给 Dart
        mEventChannel = new EventChannel(binding.getBinaryMessenger(), EVENT_CHANNEL);
        mEventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                mEventSink = events;
                // When Dart subscribes after the activity started, the launch intent is extracted
                // again so its link still reaches the stream. The same intent may therefore be
                // processed twice, once at ON_CREATE and once here.
                if (mActivity != null && mActivity.getIntent() != null) {
                    handleLaunchIntent(mActivity.getIntent());
                }
            }

            @Override
            public void onCancel(Object arguments) {
                mEventSink = null;
            }
        });
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        mMethodChannel.setMethodCallHandler(null);
        mEventChannel.setStreamHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.contentEquals("getPushLinkData")) {
            // Both replies read the extractor's current state, which the most recently handled
            // intent set.
            result.success(PushLinkExtractor.getInstance().getPushLinkData());
        } else if (call.method.contentEquals("getPushTrackerData")) {
            result.success(PushLinkExtractor.getInstance().getPushTrackerData());

        }
    }

    private void handleLaunchIntent(Intent intent) {
        PushLinkExtractor.getInstance().extract(intent);
        String pushLinkData = PushLinkExtractor.getInstance().getPushLinkData();
        // Null link data sends no event. pushLinkData is captured in a local variable so the
        // posted lambda sends the value read now.
        if (pushLinkData != null && mEventSink != null) {
            mHandler.post(() -> mEventSink.success(pushLinkData));
        }
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        mActivity = binding.getActivity();
        binding.addOnNewIntentListener(it -> {
            handleLaunchIntent(it);
            // Returning false leaves the new intent available to other listeners.
            return false;
        });
        ((HiddenLifecycleReference) binding.getLifecycle()).getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_CREATE) {
                handleLaunchIntent(mActivity.getIntent());
            }
        });
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // The launch intent was handled before the rotation; the new screen's new intents are not.
        mActivity = binding.getActivity();
        // After a configuration change, the listener is registered again on the new binding so
        // later new intents are still handled.
        binding.addOnNewIntentListener(it -> {
            handleLaunchIntent(it);
            return false;
        });
    }

    @Override
    public void onDetachedFromActivity() {

    }
}
