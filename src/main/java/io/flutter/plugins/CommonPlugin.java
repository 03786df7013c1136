/*
 * Opens the phone dialer at Dart's request. The "callPhone" method with a non-empty phoneNumber
 * builds a tel: dial intent and starts it from the stored Activity. That Activity comes from
 * registerWith or from the activity-aware callbacks, and while it is null no dialer starts. Every
 * other method gets notImplemented.
 */
package io.flutter.plugins;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import io.flutter.app.FlutterActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class CommonPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private static final String NAME = "com.talrivan.cupid/common";


    private MethodChannel channel;

    private Activity mActivity;

    public static void registerWith(FlutterActivity activity) {
        // When the activity already reports a plugin under NAME, nothing is done, so repeated
        // calls add no second handler.
        if (activity.hasPlugin(NAME)) {
            return;
        }
        CommonPlugin channelPlugin = new CommonPlugin();
        channelPlugin.mActivity = activity;
        // This path binds the channel to the activity's FlutterView instead of an engine binary
        // messenger.
        MethodChannel channel = new MethodChannel(activity.getFlutterView(), NAME);
        channel.setMethodCallHandler(channelPlugin);
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), NAME);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "callPhone": {
                String phoneNumber = call.argument("phoneNumber");
                if (!TextUtils.isEmpty(phoneNumber)) {
                    callPhone(phoneNumber);
                }
                // The reply is success(null) whether or not a dial was attempted, so Dart cannot
                // tell an empty number from a started dialer.
                result.success(null);
            }
            break;
            default:
                result.notImplemented();
        }
    }

    public void callPhone(String mobile) {
        // ACTION_DIAL only fills the dialer with the number and does not place the call. For
        // example, "123" becomes the Uri "tel:123".
        Intent intent = new Intent(Intent.ACTION_DIAL); // 用隐式意图来拨号
        intent.setData(Uri.parse("tel:" + mobile));
        if (mActivity != null) {
            mActivity.startActivity(intent);
        }
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        mActivity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // The Activity recreated after a configuration change replaces the one stored before.
        mActivity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {

    }
}
