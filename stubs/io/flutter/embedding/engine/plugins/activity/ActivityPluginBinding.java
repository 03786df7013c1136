// Stand-in for Flutter's ActivityPluginBinding (the engine is a host, not rebuilt): the host
// activity, its lifecycle, and its new intents and permission results handed to listeners.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.lifecycle.Lifecycle;

import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

public class ActivityPluginBinding {
    private final Activity activity;
    private final HiddenLifecycleReference lifecycle;
    private final List<PluginRegistry.NewIntentListener> newIntentListeners = new ArrayList<>();
    private final List<PluginRegistry.RequestPermissionsResultListener> permissionListeners = new ArrayList<>();

    public ActivityPluginBinding(Activity activity, Lifecycle lifecycle) {
        this.activity = activity;
        this.lifecycle = new HiddenLifecycleReference(lifecycle);
    }

    public Activity getActivity() {
        return activity;
    }

    public Object getLifecycle() {
        return lifecycle;
    }

    public synchronized void addOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
        newIntentListeners.add(listener);
    }

    public synchronized void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionListeners.add(listener);
    }

    public void onNewIntent(Intent intent) {
        List<PluginRegistry.NewIntentListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(newIntentListeners);
        }
        for (PluginRegistry.NewIntentListener listener : listeners) {
            listener.onNewIntent(intent);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        List<PluginRegistry.RequestPermissionsResultListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(permissionListeners);
        }
        for (PluginRegistry.RequestPermissionsResultListener listener : listeners) {
            // Each listener's boolean answer is dropped here; Flutter's binding also calls every
            // listener but reports whether any of them handled the result.
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
