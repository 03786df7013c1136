/*
 * Formats messages and routes them to the xlog Log class by priority. Each level method calls
 * record, which formats through StringUtils.format, and then print picks the matching Log call.
 * The Throwable overload of w skips record and print and hands the exception straight to Log.w.
 */
package com.util.app_utils.logger;

import com.tencent.mars.xlog.Log;
import com.util.app_utils.utils.StringUtils;

public class LogRecorder {

    /**
     * Priority codes used only by print's switch: VERBOSE is -1, and DEBUG through ERROR run from
     * 0 to 3.
     */
    static final int VERBOSE = -1;
    static final int DEBUG = 0;
    static final int INFO = 1;
    static final int WARN = 2;
    static final int ERROR = 3;

    public static void v(String tag, String format, Object... params) {
        record(tag, VERBOSE, format, params);
    }

    public static void d(String tag, String format, Object... params) {
        record(tag, DEBUG, format, params);
    }

    public static void i(String tag, String format, Object... params) {
        record(tag, INFO, format, params);
    }

    public static void w(String tag, String format, Object... params) {
        record(tag, WARN, format, params);
    }

    public static void w(String tag, Throwable t, String format, Object... params) {
        String formattedText = StringUtils.format(format, params);
        Log.w(tag, formattedText, t);
    }

    public static void e(String tag, String format, Object... params) {
        record(tag, ERROR, format, params);
    }

    static void record(String tag, int priority, String format, Object... params) {
        String formattedText = StringUtils.format(format, params);
        print(tag, priority, formattedText);
    }

    static void print(String tag, int priority, String formattedText) {
        switch (priority) {
            case DEBUG:
                Log.d(tag, formattedText);
                break;
            case INFO:
                Log.i(tag, formattedText);
                break;
            case WARN:
                Log.w(tag, formattedText);
                break;
            case ERROR:
                Log.e(tag, formattedText);
                break;
            case VERBOSE:
                Log.v(tag, formattedText);
            // VERBOSE has no break and falls into default, which does nothing more; any other
            // priority value is dropped without output.
            default:
                break;
        }
    }
}
