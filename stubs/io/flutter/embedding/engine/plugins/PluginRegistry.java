// Stand-in for the Flutter engine's plugin registry (the engine is a host, not rebuilt): it
// attaches plugins to the engine and, while a host activity is there, ActivityAware ones to it. A
// host activity recreated for a configuration change (a rotation) reattaches them to the new one.
package io.flutter.embedding.engine.plugins;

import android.app.Activity;
import android.content.Context;

import androidx.lifecycle.Lifecycle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PluginRegistry {
    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final FlutterPlugin.FlutterPluginBinding binding;
    private ActivityPluginBinding activityBinding;
    private boolean waitingForReattachment;

    public PluginRegistry(FlutterEngine engine, Context applicationContext, TextureRegistry textures) {
        binding = new FlutterPlugin.FlutterPluginBinding(applicationContext, engine, textures);
    }

    public void add(FlutterPlugin plugin) {
        ActivityPluginBinding current;
        synchronized (this) {
            if (plugins.containsKey(plugin.getClass())) {
                return;
            }
            plugins.put(plugin.getClass(), plugin);
            current = activityBinding;
        }
        plugin.onAttachedToEngine(binding);
        if (current != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(current);
        }
    }

    public synchronized boolean has(Class<? extends FlutterPlugin> pluginClass) {
        return plugins.containsKey(pluginClass);
    }

    public synchronized FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
        return plugins.get(pluginClass);
    }

    /** The host activity has been created: ActivityAware plugins attach, or reattach, to it. */
    public void attachToActivity(Activity activity, Lifecycle lifecycle) {
        ActivityPluginBinding created = new ActivityPluginBinding(activity, lifecycle);
        boolean reattach = waitingForReattachment;
        waitingForReattachment = false;
        for (ActivityAware plugin : activityAware(created)) {
            if (reattach) {
                plugin.onReattachedToActivityForConfigChanges(created);
            } else {
                plugin.onAttachedToActivity(created);
            }
        }
    }

    /** The host activity is going: ActivityAware plugins detach from it. */
    public void detachFromActivity() {
        // Unlike Flutter's registry, which detaches only when an activity is attached and
        // otherwise just logs an error, this calls onDetachedFromActivity on every ActivityAware
        // plugin even when none was attached.
        for (ActivityAware plugin : activityAware(null)) {
            plugin.onDetachedFromActivity();
        }
    }

    /** The host activity is going for a configuration change: a new one will follow. */
    public void detachFromActivityForConfigChanges() {
        waitingForReattachment = true;
        for (ActivityAware plugin : activityAware(null)) {
            plugin.onDetachedFromActivityForConfigChanges();
        }
    }

    public synchronized ActivityPluginBinding getActivityPluginBinding() {
        return activityBinding;
    }

    private synchronized List<ActivityAware> activityAware(ActivityPluginBinding next) {
        activityBinding = next;
        List<ActivityAware> list = new ArrayList<>();
        for (FlutterPlugin plugin : plugins.values()) {
            if (plugin instanceof ActivityAware) {
                list.add((ActivityAware) plugin);
            }
        }
        return list;
    }
}
