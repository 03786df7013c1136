/*
 * Screen size in pixels, read from the context's resources on every call.
 */
package com.talrivan.cupid.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenUtil {
    private ScreenUtil() {
    }

    /** The screen's width in pixels. */
    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    /** The screen's height in pixels. */
    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    private static DisplayMetrics metrics(Context context) {
        // The display metrics follow the current configuration, so width and height swap when the
        // orientation changes.
        return context.getResources().getDisplayMetrics();
    }
}
