/*
 * Shared constants for the tracking code: a log tag, string labels for log types, a retry
 * interval, byte-size units with a per-file limit, and deprecated network-type codes.
 */
package com.util.app_utils.track;

public class TrackerConstants {
    public static final String TAG = "IKTracker";

    /**
     * Deprecated network-type codes, consecutive ints from 0 through 7.
     */
    @Deprecated
    public static final int UNKNOWN = 0;
    @Deprecated
    public static final int NONE = 1;
    @Deprecated
    public static final int CMWAP = 2;
    @Deprecated
    public static final int CTWAP = 3;
    @Deprecated
    public static final int TYPE_2G = 4;
    @Deprecated
    public static final int TYPE_3G = 5;
    @Deprecated
    public static final int WIFI = 6;
    @Deprecated
    public static final int WIRED = 7;
    @Deprecated
    public static final String CMWAP_PROXY = "10.0.0.172";

    /**
     * Type labels are plain lowercase strings, and name and value can differ: LOG_TYPE_BASE is
     * "basic" and LOG_TYPE_PAGE is "visit".
     */
    public static final String LOG_TYPE_OTHER = "other";
    public static final String LOG_TYPE_BASE = "basic";
    public static final String LOG_TYPE_BATCH = "batch";
    public static final String LOG_TYPE_ACTION = "action";
    public static final String LOG_TYPE_PAGE = "visit";
    public static final String LOG_TYPE_CLICK = "click";
    public static final String LOG_TYPE_QUALITY = "quality";

    public static final String OBFUSCATED_TEXT_1 = "\u4e6c\u4e75\u4e16\u4e4a\u4e71\u4e50\u4e4d\u4e19\u4e12\u4e06\u4e44\u4e46\u4e76\u4e5a\u4e6f\u4e66\u4e4d\u4e13\u4e6e\u4e61\u4e4c\u4e58\u4e69";
    public static final String OBFUSCATED_TEXT_2 = "\u4e4e\u4e4e\u4e4e\u4e4e\u4e4e\u4e4e\u4e4e\u4e53\u4e48\u4e55\u4e41\u4e53\u4e48\u4e55\u4e41\u4e53\u4e48\u4e53\u4e55\u4e53\u4e48\u4e53\u4e48";

    @Deprecated
    public static final int MAX_COUNT_RETAIN_IN_QUEUE = 400;
    public static final int DEFAULT_RETRY_INTERVAL = 15;

    /**
     * SIZE_MB is 1024 × 1024 = 1,048,576 bytes, so the default single-file limit is 4 × 1,048,576
     * = 4,194,304 bytes.
     */
    public static final long SIZE_KB = 1024;
    public static final long SIZE_MB = SIZE_KB * SIZE_KB;
    public static final long DEFAULT_SINGLE_FILE_SIZE_LIMIT = 4 * SIZE_MB;
}
