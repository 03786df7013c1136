package com.talrivan.network.talrivan_network.http;

import okhttp3.Call;

/**
 * ProgressResponseBody calls update on the main thread. Speed is in bytes per whole second.
 */
public interface DownloadProgressListener {
    /**
     * @param bytesRead    已读取
     * @param contentLength   总大小
     * @param percent 进度
     * @param speed   下载速度
     */
    void update(long bytesRead, long contentLength, float percent, long speed);

    /**
     * do on failure
     */
    void onFailure(Call call, Throwable exception);
}
