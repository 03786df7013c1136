/*
 * Integer codes passed to the listener's onFailure, one for each stage where an upload can stop.
 */
package com.wellara.inke_log_uploader.manager;

public class UploadErrorCode {
    public static final int ERROR_NO_LOG_PATH = 1001;
    public static final int ERROR_LOG_PATH_EMPTY = 1002;
    public static final int ERROR_ZIP = 1003;
    public static final int ERROR_TOKEN = 1004;
    public static final int ERROR_UPLOAD = 1005;
}
