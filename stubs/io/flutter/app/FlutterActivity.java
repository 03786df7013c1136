// Stand-in for Flutter's older v1 FlutterActivity (the engine is a host, not rebuilt), for the
// registerWith(FlutterActivity) methods: its view is a messenger, and it records the plugin keys
// whose channels have been set up on it.
package io.flutter.app;

import android.app.Activity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashSet;
import java.util.Set;

public class FlutterActivity extends Activity {
    private final DartExecutor flutterView = new DartExecutor();
    private final Set<String> pluginKeys = new HashSet<>();

    public boolean hasPlugin(String key) {
        // Records the key, unlike Flutter's check-only hasPlugin: false once, then true.
        return !pluginKeys.add(key);
    }

    public BinaryMessenger getFlutterView() {
        return flutterView;
    }
}
