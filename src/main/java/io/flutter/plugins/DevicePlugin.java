/*
 * Both callbacks are empty, so attaching or detaching it does nothing to the engine beyond its
 * entry in the plugin registry.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * Hand-registered by FlutterEngineManager; it opens no channel of its own.
 */
public class DevicePlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
