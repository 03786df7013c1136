// Stand-in for Flutter's ShimPluginRegistry (the engine is a host, not rebuilt): v1
// registerWith(Registrar) plugins on an engine, through one aggregate plugin on that engine.
package io.flutter.embedding.engine.plugins.shim;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Keys are not kept apart: every registrar handed out is this one public aggregate, which is
 * itself the Registrar and offers only these few methods, whereas Flutter keeps its aggregate
 * private.
 */
public class ShimPluginRegistry {
    private final ShimRegistrarAggregate aggregate;

    public ShimPluginRegistry(FlutterEngine engine) {
        engine.getPlugins().add(new ShimRegistrarAggregate());
        aggregate = (ShimRegistrarAggregate) engine.getPlugins().get(ShimRegistrarAggregate.class);
    }

    /**
     * pluginKey is ignored and the same aggregate comes back on every call, even for a key already
     * used; Flutter gives each key its own registrar and throws IllegalStateException on a
     * repeated key.
     */
    public PluginRegistry.Registrar registrarFor(String pluginKey) {
        return aggregate;
    }

    /** The one engine plugin behind every registrar. */
    public static class ShimRegistrarAggregate implements FlutterPlugin, ActivityAware, PluginRegistry.Registrar {
        private FlutterPluginBinding engineBinding;
        private ActivityPluginBinding activityBinding;
        private final List<PluginRegistry.RequestPermissionsResultListener> permissionListeners = new ArrayList<>();

        @Override
        public void onAttachedToEngine(FlutterPluginBinding binding) {
            engineBinding = binding;
        }

        @Override
        public void onDetachedFromEngine(FlutterPluginBinding binding) {
            engineBinding = null;
        }

        @Override
        public synchronized void onAttachedToActivity(ActivityPluginBinding binding) {
            activityBinding = binding;
            for (PluginRegistry.RequestPermissionsResultListener listener : permissionListeners) {
                binding.addRequestPermissionsResultListener(listener);
            }
        }

        @Override
        public void onDetachedFromActivityForConfigChanges() {
            onDetachedFromActivity();
        }

        @Override
        public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
            onAttachedToActivity(binding);
        }

        @Override
        public synchronized void onDetachedFromActivity() {
            activityBinding = null;
        }

        @Override
        public BinaryMessenger messenger() {
            return engineBinding.getBinaryMessenger();
        }

        @Override
        public Context context() {
            return engineBinding.getApplicationContext();
        }

        @Override
        public synchronized Context activeContext() {
            return activityBinding != null ? activityBinding.getActivity() : context();
        }

        @Override
        public synchronized Activity activity() {
            return activityBinding != null ? activityBinding.getActivity() : null;
        }

        @Override
        public synchronized PluginRegistry.Registrar addRequestPermissionsResultListener(
                PluginRegistry.RequestPermissionsResultListener listener) {
            permissionListeners.add(listener);
            if (activityBinding != null) {
                activityBinding.addRequestPermissionsResultListener(listener);
            }
            return this;
        }
    }
}
