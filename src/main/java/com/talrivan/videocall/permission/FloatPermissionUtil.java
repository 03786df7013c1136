/*
 * Checks whether the app may show floating windows. Settings.canDrawOverlays exists only from API
 * 23, so the version check must come before the call.
 */
package com.talrivan.videocall.permission;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public final class FloatPermissionUtil {
    private FloatPermissionUtil() {
    }

    /** Whether the app may draw floating windows over other apps; granted at install before API 23. */
    public static boolean checkFloatPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.canDrawOverlays(context);
    }
}
