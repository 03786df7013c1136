/*
 * Gives static entry points that start or stop ForegroundService from any code, using the
 * application context from GlobalContext. Title, content and route travel as intent extras. Every
 * error, including a refused start, is caught and ignored.
 */
package com.talrivan.cupid.push;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.quavatro.ingkee.base.utils.GlobalContext;

/**
 * 启动前台服务的辅助类
 */
public class LaunchForegroundServiceHelper {

    /**
     * 启动前台服务
     */
    public static void startForegroundService(String title, String content, String route) {
        try {
            Context context = GlobalContext.getAppContext();
            // The service shows these when all three are set, else its default title and text.
            Intent serviceIntent = new Intent(context, ForegroundService.class);
            serviceIntent.putExtra("title", title).putExtra("content", content).putExtra("route", route);
            // The service uses these values only when all three are set; otherwise it shows its
            // default title and text.
            startForegroundServiceByIntent(context, serviceIntent);
        } catch (Throwable tx) {
        }
    }

    /**
     * 关闭前台服务
     */
    public static void stopForegroundService() {
        try {
            Context context = GlobalContext.getAppContext();
            Intent serviceIntent = new Intent(context, ForegroundService.class);
            // stopService leads to ForegroundService.onDestroy, which removes the notification.
            context.stopService(serviceIntent);
        } catch (Throwable tx) {
        }
    }

    /**
     * 使用Intent启动前台服务
     */
    private static void startForegroundServiceByIntent(Context context, Intent intent) {
        // From Android 8.0, startForegroundService is required. The service must then call
        // startForeground soon after, which ForegroundService does in onCreate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(intent);
        } else {
            context.startForegroundService(intent);
        }
    }
}
