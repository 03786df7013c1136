/*
 * Replaces a PlatformPlugin's stored system chrome style with a fixed one through reflection:
 * colours 0, DARK for both brightness arguments and null for the rest.
 */
package com.talrivan.cupid.flutter;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.platform.PlatformPlugin;

import java.lang.reflect.Field;

public class SystemChromeStyleUtil {

    /**
     * Only the private currentTheme field is written; this method does not apply the style to the
     * window.
     */
    public static void updateSystemUiOverlays(PlatformPlugin mPlatformPlugin) {
        PlatformChannel.SystemChromeStyle systemChromeStyle =
                new PlatformChannel.SystemChromeStyle(
                        0, PlatformChannel.Brightness.DARK,
                        null, 0, PlatformChannel.Brightness.DARK,
                        null, null);
        try {
            Field field = PlatformPlugin.class
                    .getDeclaredField("currentTheme");
            field.setAccessible(true);
            // Accessibility is left enabled on this Field object, unlike the reflection calls in
            // PlatformPluginCache.
            field.set(mPlatformPlugin, systemChromeStyle);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
