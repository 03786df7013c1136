/*
 * Connects Dart to the in-app H5 web activity: Dart's launch, close and script requests are turned
 * into an activity start or EventBus events. Messages from the page come back as JSCallEvent,
 * which onEventMainThread forwards to Dart as javascriptChannelMessage. The channel is static, so
 * every registered instance forwards through whichever channel was created last. Each instance
 * joins EventBus in its constructor and leaves it in release.
 */
package io.flutter.plugins;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.talrivan.cupid.webview.InKeH5Activity;
import com.talrivan.cupid.webview.model.EvaluateJavascriptEvent;
import com.talrivan.cupid.webview.model.FinishEvent;
import com.talrivan.cupid.webview.model.InKeH5ActivityParams;
import com.talrivan.cupid.webview.model.JSCallEvent;

import io.flutter.app.FlutterActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WebviewPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    private static final String NAME = "plugins.yitaorelian.com/webview";
    private Context mContext;
    /**
     * Shared by all instances; each attach or registerWith replaces it.
     */
    static MethodChannel methodChannel;

    public WebviewPlugin() {
        // Every instance stays subscribed until release(), which detaching from the engine calls.
        // Each live instance forwards every JSCallEvent.
        EventBus.getDefault().register(this);
    }

    public static void registerWith(@NonNull FlutterActivity activity) {
        methodChannel = new MethodChannel(activity.getFlutterView(), NAME);
        WebviewPlugin plugin = new WebviewPlugin();
        plugin.mContext = activity;
        methodChannel.setMethodCallHandler(plugin);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        methodChannel = new MethodChannel(binding.getBinaryMessenger(), NAME);
        methodChannel.setMethodCallHandler(this);
        mContext = binding.getApplicationContext();
    }


    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        methodChannel.setMethodCallHandler(null);
        release();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "canLaunch":
                canLaunch(call, result);
                break;
            case "launch":
                launch(call, result);
                break;
            case "closeWebView":
                closeWebView(call, result);
                break;
            case "evaluateJavascript":
                evaluateJavascript(call, result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * EventBus delivers this on the main thread, where channel calls must be made; event.data is
     * sent under the key "message".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final JSCallEvent event) {
        try {
            if (event != null) {
                Map<String, String> param = new HashMap<>();
                param.put("message", event.data);
                methodChannel.invokeMethod("javascriptChannelMessage", param);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void evaluateJavascript(MethodCall call, MethodChannel.Result result) {
        if ( call == null) {
            return;
        }
        // Arguments must be a Map. A missing or empty jscode posts nothing. Dart gets "" once the
        // script is handed on, without waiting for the page.
        String jscode = ((Map<String, String>) call.arguments).get("jscode");
        if (!TextUtils.isEmpty(jscode)) {
            EvaluateJavascriptEvent event = new EvaluateJavascriptEvent(jscode);
            EventBus.getDefault().post(event);
        }
        result.success("");
    }

    public void release() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Posts a FinishEvent, ignores the arguments and replies "" at once.
     */
    private void closeWebView(MethodCall call, MethodChannel.Result result) {
        FinishEvent event = new FinishEvent();
        EventBus.getDefault().post(event);
        result.success("");
    }

    /**
     * Copies url, title and three flags from the arguments into InKeH5ActivityParams and opens the
     * activity with mContext; true is returned once the open has been requested.
     */
    private void launch(MethodCall call, MethodChannel.Result result) {
        if (mContext == null) {
            return;
        }
        InKeH5ActivityParams params = new InKeH5ActivityParams();
        params.url = call.<String>argument("url");
        params.title = call.<String>argument("title");
        params.needAtom = call.<Boolean>argument("needAtom");
        params.needShowNativeTitleBar = call.<Boolean>argument("needShowNativeTitleBar");
        params.fitSystemUI = call.<Boolean>argument("fitSystemUI");
        InKeH5Activity.openLink(mContext, params);
        result.success(true);
    }


    private void canLaunch(MethodCall call, MethodChannel.Result result) {
        String url = call.<String>argument("url");
        result.success(TextUtils.isEmpty(url) ? false : url.startsWith("http"));
    }
}
