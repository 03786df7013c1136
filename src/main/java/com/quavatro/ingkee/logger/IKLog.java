/*
 * Thin static wrappers that pass the tag and message straight to android.util.Log at debug, info
 * and error level.
 */
package com.quavatro.ingkee.logger;

import android.util.Log;

/**
 * The app's tagged log calls, written to android.util.Log.
 */
public final class IKLog {
    private IKLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
