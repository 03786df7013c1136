/*
 * d, i and e forward to Log.d, Log.i and Log.e under the tag "YLog". None of them takes a
 * throwable, so a stack trace has to be put into msg.
 */
package com.util.app_utils.logger;

import android.util.Log;

/**
 * The app's log calls, written to android.util.Log under one tag.
 */
public final class YLog {
    private static final String TAG = "YLog";

    private YLog() {
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
