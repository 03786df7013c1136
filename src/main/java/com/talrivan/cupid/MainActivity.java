/*
 * A FlutterActivity that uses the engine cached under FlutterEngineManager.ENGINE_ID instead of
 * creating its own. When the engine is attached it records whether Dart was already running, sets
 * up the Dart runtime and hooks the clipboard. One PlatformPlugin is kept in PlatformPluginCache
 * and rebound to each new screen.
 */
package com.talrivan.cupid;

import android.app.Activity;
import android.os.Bundle;

import com.talrivan.cupid.flutter.FlutterEngineManager;
import com.talrivan.cupid.flutter.PlatformPluginCache;
import com.talrivan.cupid.flutter.SystemChromeStyleUtil;
import com.talrivan.cupid.utils.HookFlutterClipBordUtil;
import com.talrivan.cupid.utils.Tracer;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformPlugin;

/**
 * The Flutter screen, on the engine that the application warmed up.
 */
public class MainActivity extends FlutterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Begun before super.onCreate so that the event also times the engine attach and
        // configureFlutterEngine, which run inside it.
        Tracer.beginEvent("main");
        super.onCreate(savedInstanceState);
        Tracer.endEvent("main");
    }

    @Override
    public String getCachedEngineId() {
        // Returning an id makes FlutterActivity fetch the engine from FlutterEngineCache; it must
        // already be there, put by setupFlutterEngine at application start.
        return FlutterEngineManager.ENGINE_ID;
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // True when the warmed engine had already started Dart before this screen, such as a main
        // screen reopened in a live process.
        Tracer.TracerStatus.setHotStart(flutterEngine.getDartExecutor().isExecutingDart());
        FlutterEngineManager.getInstance().setupDartRuntime(flutterEngine);
        HookFlutterClipBordUtil.hookClipBoard(flutterEngine);
    }

    /** One platform plugin serves every main screen: a later one takes it over. */
    @Override
    public PlatformPlugin providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
        PlatformPluginCache cache = PlatformPluginCache.getInstance();
        PlatformPlugin platformPlugin = cache.get();
        if (platformPlugin != null) {
            // The cached plugin still points at the previous activity and channel, so both are
            // swapped before it is reused.
            cache.updateActivity(platformPlugin, activity);
            cache.updatePlatformChannel(platformPlugin, flutterEngine.getPlatformChannel());
        } else {
            platformPlugin = new PlatformPlugin(activity, flutterEngine.getPlatformChannel());
            cache.put(platformPlugin);
        }
        // Applied on both paths so the stored system UI style also reaches the new window.
        SystemChromeStyleUtil.updateSystemUiOverlays(platformPlugin);
        return platformPlugin;
    }
}
