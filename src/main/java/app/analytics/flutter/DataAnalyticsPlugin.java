/*
 * Answers Flutter method-channel calls for the analytics plugin. registerWith binds a new handler
 * to the channel, and onMethodCall picks by method name: it replies with the platform version,
 * forwards track payloads to Tracker, or replies not-implemented.
 */
package app.analytics.flutter;

import android.os.Build;

import com.wellara.inke_data_analytics.track.Tracker;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.Map;

public class DataAnalyticsPlugin implements MethodChannel.MethodCallHandler {

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        // The channel name must match the one the Dart side opens, or no calls arrive here.
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "inke_data_analytics");
        channel.setMethodCallHandler(new DataAnalyticsPlugin());
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "getPlatformVersion":
                result.success("Android " + Build.VERSION.RELEASE);
                break;
            case "track":
                // Only a Map payload reaches Tracker; anything else, null included, gets an error
                // reply and nothing is tracked.
                if (call.arguments instanceof Map) {
                    Map map = (Map) call.arguments;
                    Tracker.track(map);
                    result.success(null);
                } else {
                    result.error("埋点参数必须为Map类型", "", "");
                }
                break;
            default:
                result.notImplemented();
                break;
        }
    }
}
