/*
 * Adds every packaged plugin to an engine in one call. Plugins of the current embedding API go
 * straight into the engine's plugin registry. The last three use the v1 registerWith(Registrar)
 * entry point, so each gets a Registrar from a ShimPluginRegistry built on the same engine. The
 * order of the lines is the order in which the plugins attach.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry;

/**
 * Registers the packaged plugins on an engine; v1 registerWith(Registrar) plugins go through the
 * shim registry.
 */
public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {
    }

    public static void registerWith(FlutterEngine flutterEngine) {
        // The shim adapts the engine so that v1 plugins receive a Registrar bound to it.
        ShimPluginRegistry shimPluginRegistry = new ShimPluginRegistry(flutterEngine);
        flutterEngine.getPlugins().add(new com.talrivan.badge.TalriVanBadgePlugin());
        flutterEngine.getPlugins().add(new galvimex.talrivan_push.GalviMexPlugin());
        // getInstance returns one shared object, so every engine this method runs on gets the same
        // plugin instance.
        flutterEngine.getPlugins().add(com.quavatro.ikpush.platform.PushBridgePlugin.getInstance());
        flutterEngine.getPlugins().add(new com.talrivan.oaid.OaidPlugin());
        flutterEngine.getPlugins().add(new com.talrivan.networkdiagnose.NetworkDiagnosePlugin());
        flutterEngine.getPlugins().add(new com.zego.zegoliveroomplugin.ZegoLiveRoomPlugin());
        flutterEngine.getPlugins().add(new com.talrivan.beauty.TalrivanBeautyPlugin());
        flutterEngine.getPlugins().add(new com.talrivan.ktv.TalriVanKtvPlugin());
        flutterEngine.getPlugins().add(new app.faceverify.plugin.FaceVerifyPlugin());
        flutterEngine.getPlugins().add(new app.spine.texture.plugin.SpineTexturePlugin());
        // Each Registrar is keyed by the plugin's class name; a key may be asked for only once per
        // shim.
        app.flutter.network.NetworkPlugin.registerWith(shimPluginRegistry.registrarFor("app.flutter.network.NetworkPlugin"));
        app.analytics.flutter.DataAnalyticsPlugin.registerWith(shimPluginRegistry.registrarFor("app.analytics.flutter.DataAnalyticsPlugin"));
        com.wellara.inke_location.InkeLocationPlugin.registerWith(shimPluginRegistry.registrarFor("com.wellara.inke_location.InkeLocationPlugin"));
    }
}
