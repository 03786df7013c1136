/*
 * Mutable settings holder for the logger; fields without initializers start null, zero or false.
 */
package com.util.app_utils.logger;

public class LogConfig {
    public int logLevel;
    public String cachePath;
    public String logPath;
    public String namePreFix;
    public String bizName;
    public boolean isTagWithClassName = false;
    /**
     * Evaluates to 52,428,800 bytes (50 MiB).
     */
    public long maxLogSize = 50 * 1024 * 1024;
    public String pubKey = "";
    int cacheDays = 60;
    public boolean showLog;
}
