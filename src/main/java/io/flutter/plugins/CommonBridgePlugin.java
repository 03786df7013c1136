/*
 * Links one Flutter method channel to native tracking state. Calls from Dart read the stored
 * oaidUm, record a bugly switch value, or edit the event filter map held by Trackers, either for
 * one eid or for a fixed set of four. One shared instance is built in a holder class on the first
 * getInstance call. Its channel field is set in onAttachedToEngine, and onGetOaidUm uses that
 * channel to push oaidUm back to Dart. Every handled method replies exactly once through its
 * result, and unknown methods get notImplemented.
 */
package io.flutter.plugins;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.talrivan.cupid.TrackerArgumentsManager;
import com.quavatro.ingkee.logger.IKLog;
import com.quavatro.ingkee.tracker.Trackers;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class CommonBridgePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private static final String NAME = "com.talrivan.cupid/commonBridge";
    public MethodChannel channel;
    /**
     * Holds the raw "bugly_enable" string from the last setBuglySwitchEnable call. It starts as
     * "0" and becomes null if that argument is absent.
     */
    public String enableBuglySwitch = "0";
    /**
     * A main-looper handler, so invokeMethod toward Dart runs on the main thread whichever thread
     * calls onGetOaidUm.
     */
    Handler mainHandler;

    private static class SingleHolder {
        private static final CommonBridgePlugin cBridgePlugin = new CommonBridgePlugin();
    }

    public static CommonBridgePlugin getInstance() {
        return SingleHolder.cBridgePlugin;
    }

    private CommonBridgePlugin() {
        this.mainHandler = new Handler(Looper.getMainLooper());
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
        IKLog.i("oaid_um_流程", "CommonBridgePlugin onMethodCall method=" + call.method);

        switch (call.method) {
            case "noticeNativeReady": {
                // Readiness from Dart triggers a push of the current oaidUm. Because that push is
                // posted, the null success reply below is sent before the push runs.
                String oaidUm = TrackerArgumentsManager.getInstance().getOaidUm();
                onGetOaidUm(oaidUm);
                result.success(null);
            }
            break;
            case "getOaidUm": {
                handleGetOaid(result);
            }
            break;
            case "setBuglySwitchEnable": {
                enableBuglySwitch = call.argument("bugly_enable");
                IKLog.i("bugly设置", "setBuglySwitchEnable enableBuglySwitch=" + enableBuglySwitch);
                result.success("");
            }
            break;
            case "setZTSomeTrackEnable": {//此种方式仅作用于当次运行
                setZTSomeTrackEnable(call, result);
            }
            break;
            case "setZTFilterTrack": {
                setZTFilterTrack(call, result);
            }
            break;
            default:
                result.notImplemented();
                break;

        }
    }

    //此种方式仅作用于当次运行
    private void setZTSomeTrackEnable(MethodCall call, MethodChannel.Result result) {
        try {
            // The flag arrives under a key equal to the method name. The four fixed eids are added
            // on every call, and only an exact "0" then clears the whole map, including them. For
            // example, "0" leaves the map empty, while "1" or a missing value leaves at least the
            // four entries.
            String enable = call.argument("setZTSomeTrackEnable");
            IKLog.i("原生log", "CommonBridgePlugin setZTSomeTrackEnable enable=" + enable);
            setZTSomeTraceFilter();
            if (!TextUtils.isEmpty(enable) && TextUtils.equals("0", enable)) {
                //本地采集全量
                Trackers.getInstance().filterMap.clear();
            }
        } catch (Exception e) {
            // Exceptions are only logged. success(null) below still runs, so Dart always gets a
            // reply.
            IKLog.i("❌❌wu setZTSomeTrackEnable", "e=" + e);
        }
        result.success(null);
    }

    private void setZTFilterTrack(MethodCall call, MethodChannel.Result result) {
        try {
            String eid = call.argument("track_eid");//取值
            String trackEnable = call.argument("track_enable");
            IKLog.i("原生log", "CommonBridgePlugin setZTFilterTrack eid=" + eid + " ;track_enable=" + trackEnable);
            // For example, eid "x" with track_enable "0" removes "x". Any other track_enable,
            // including a missing one, stores "x" with itself as value. An empty or missing eid
            // changes nothing.
            if (!TextUtils.isEmpty(eid)) {
                if (TextUtils.equals(trackEnable, "0")) {
                    Trackers.getInstance().filterMap.remove(eid);
                } else {
                    Trackers.getInstance().filterMap.put(eid, eid);
                }
            }
        } catch (Exception e) {
            IKLog.i("❌❌wu setZTFilterTrack", "e=" + e);
        }
        result.success(null);
    }


    private void handleGetOaid(MethodChannel.Result result) {
        String oaid = TrackerArgumentsManager.getInstance().getOaidUm();
        IKLog.i("oaid_um_流程", "CommonBridgePlugin getOaidUm 开始获取 oaid=" + oaid);
        result.success(oaid);
    }


    public void onGetOaidUm(String oaidUm) {
        // Posting defers the channel call to the main looper. Any exception inside the task is
        // logged rather than thrown on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    IKLog.i("oaid_um_流程", "CommonBridgePlugin onGetOaidUm 开始回传 oaidUm=" + oaidUm);
                    CommonBridgePlugin.this.channel.invokeMethod("onGetOaidUm", oaidUm);
                } catch (Exception ex) {
                    IKLog.i("❌❌wu CommonBridgePlugin", "e=" + ex);
                }
            }
        });
    }

    public void setZTSomeTraceFilter() {
        // Key and value are the same eid, the same shape setZTFilterTrack uses.
        Trackers.getInstance().filterMap.put("link_ca_backup", "link_ca_backup");
        Trackers.getInstance().filterMap.put("link_ca_connect", "link_ca_connect");
        Trackers.getInstance().filterMap.put("link_ca_unsubscribe", "link_ca_unsubscribe");
        Trackers.getInstance().filterMap.put("moni_network", "moni_network");
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    }

    @Override
    public void onDetachedFromActivity() {
    }
}
