/*
 * Exposes face verification to Flutter over a method channel. Each incoming call is wrapped in a
 * ResultWrapper and dispatched by method name; it is either answered directly or handed, with its
 * arguments, to FaceVerifyHelper. The channel must be registered in onAttachedToEngine before
 * calls arrive. openCloudFaceService also needs an Activity, and that field stays null until one
 * of the activity attach callbacks has run.
 */
package app.faceverify.plugin;

import android.app.Activity;
import android.os.Build;

import app.flutter.network.ResultWrapper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Bridges the "talrivan_faceverify" method channel to FaceVerifyHelper. It keeps the channel and the
 * last Activity it was attached to.
 */
public class FaceVerifyPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    public MethodChannel channel;
    public Activity activity;

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // A new channel is created on each engine attach. The detach below only clears the handler
        // on the current channel object.
        channel = new MethodChannel(binding.getBinaryMessenger(), "talrivan_faceverify");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result r) {
        // All four branches answer through the wrapper rather than the raw Result.
        ResultWrapper result = new ResultWrapper(r);
        if (call.method.equals("getPlatformVersion")) {
            // For example, a device whose release string is 14 replies "Android 14".
            result.success("Android " + Build.VERSION.RELEASE);
        } else if (call.method.equals("verifyId")) {
            // call.argument returns null when the key is absent, and that null is passed on to
            // verifyId unchanged.
            String id = call.argument("id");
            result.success(FaceVerifyHelper.verifyId(id));
        } else if (call.method.equals("openCloudFaceService")) {
            openCloudFaceService(call, result);
        } else {
            // Unrecognised method names get notImplemented, which the Dart side receives as a
            // missing-plugin error.
            result.notImplemented();
        }
    }

    private void openCloudFaceService(MethodCall call, ResultWrapper result) {
        String faceId = call.argument("faceId");
        String userName = call.argument("userName");
        String idType = call.argument("idType");
        String idNo = call.argument("idNo");
        String orderNo = call.argument("orderNo");
        String appId = call.argument("appId");
        String version = call.argument("version");
        String nonce = call.argument("nonce");
        String userId = call.argument("userId");
        String sign = call.argument("sign");
        // "mode" must be sent as an int. If it is absent, the argument is null and unboxing throws
        // NullPointerException. The String arguments above may be null.
        int mode = call.argument("mode");
        String keyLicence = call.argument("keyLicence");
        String compareType = call.argument("compareType");

        // Passes the Activity last stored by onAttachedToActivity or, after a rotation,
        // onReattachedToActivityForConfigChanges.
        FaceVerifyHelper.openCloudFaceService(activity, faceId, userName, idType, idNo, orderNo, appId, version, nonce, userId, sign, mode, keyLicence, compareType, result);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        
    }
}
