/*
 * Holds one PlatformPlugin for the whole process and changes its private fields through reflection
 * so it can be moved to a new Activity and a new PlatformChannel. updatePlatformChannel also
 * carries the plugin's existing message handler over to the new channel. If a reflected field is
 * missing or cannot be accessed, the stack trace is printed and the plugin stays as it was.
 */
package com.talrivan.cupid.flutter;

import android.app.Activity;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.platform.PlatformPlugin;

import java.lang.reflect.Field;

/**
 * 缓存 {@link PlatformPlugin}，并通过反射更新其 activity 与 platformChannel。
 */
public class PlatformPluginCache {

    private PlatformPlugin mPlatformPlugin;
    private Object mPlatformMessageHandler;

    private PlatformPluginCache() {

    }

    /**
     * The holder class creates the single instance on first use of getInstance.
     */
    private static class SingleTon {
        private static final PlatformPluginCache sPlatformPluginCache = new PlatformPluginCache();
    }

    public static PlatformPluginCache getInstance() {
        return SingleTon.sPlatformPluginCache;
    }

    /**
     * Replaces any plugin stored earlier; get returns null until the first put.
     */
    public void put(PlatformPlugin platformPlugin) {
        mPlatformPlugin = platformPlugin;
    }

    public PlatformPlugin get() {
        return mPlatformPlugin;
    }

    /**
     * Writes the private activity field directly, since the plugin is reused with an activity
     * other than the one it was built with.
     */
    public void updateActivity(PlatformPlugin platformPlugin, Activity activity) {
        try {
            Field field = PlatformPlugin.class.getDeclaredField("activity");
            field.setAccessible(true);
            field.set(platformPlugin, activity);
            // Restores accessibility on this Field object after the write.
            field.setAccessible(false);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void updatePlatformChannel(PlatformPlugin platformPlugin, PlatformChannel platformChannel) {
        try {
            Field platformMessageHandlerField =
                    PlatformPlugin.class.getDeclaredField("mPlatformMessageHandler");
            platformMessageHandlerField.setAccessible(true);
            // The handler is read from the plugin and set on the new channel before the channel
            // field is replaced, so messages on the new channel reach the same handler.
            Object mPlatformMessageHandler = platformMessageHandlerField.get(platformPlugin);
            platformChannel.setPlatformMessageHandler((PlatformChannel.PlatformMessageHandler)
                    mPlatformMessageHandler);
            platformMessageHandlerField.setAccessible(false);

            // If this lookup fails, the new channel already has the handler but the plugin still
            // points to its old channel.
            Field field = PlatformPlugin.class.getDeclaredField("platformChannel");
            field.setAccessible(true);
            field.set(platformPlugin, platformChannel);
            field.setAccessible(false);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
