// Stand-in for Heytap's (OPPO) push SDK (a vendor device service that is not served). It serves
// OPPO-family devices; register issues the device a registration id when the app key and secret
// are given, keeps it for the app as the device's push service does, and answers through the
// callback.
package com.heytap.msp.push;

import android.content.Context;
import android.os.Build;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.UUID;

public final class HeytapPushManager {
    private static final String PREFERENCES = "heytap_push";
    private static Context app;
    private static ICallBackResultService pushCallback;
    private static boolean notificationPermissionRequested;

    private HeytapPushManager() {
    }

    public static void init(Context context, boolean debug) {
        app = context.getApplicationContext();
    }

    public static boolean isSupportPush(Context context) {
        String maker = Build.MANUFACTURER;
        return app != null && ("oppo".equalsIgnoreCase(maker) || "realme".equalsIgnoreCase(maker)
                || "oneplus".equalsIgnoreCase(maker));
    }

    public static void requestNotificationPermission() {
        // Only a flag is set and no prompt is shown, unlike the real SDK.
        notificationPermissionRequested = true;
    }

    public static String getRegisterID() {
        return app == null ? null
                : app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("id", null);
    }

    public static ICallBackResultService getPushCallback() {
        return pushCallback;
    }

    /** Registers this device; code 0 with the id on success, -1 without an app key and secret. */
    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        pushCallback = callback;
        if (appKey == null || appSecret == null) {
            // The callback runs at once on the caller's thread; the real SDK answers later, after
            // its push service replies.
            callback.onRegister(-1, null);
            return;
        }
        String id = "oppo-" + UUID.randomUUID();
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("id", id).apply();
        callback.onRegister(0, id);
    }
}
