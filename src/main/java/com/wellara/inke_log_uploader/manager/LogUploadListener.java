package com.wellara.inke_log_uploader.manager;

/**
 * Log 日志上传状态监听
 */
public interface LogUploadListener {

    /**
     * 开始上传
     */
    void onStart();

    /**
     * 上传过程中
     */
    void onProgress(long current, long total);

    /**
     * 上传成功
     */
    void onSuccess(String path);

    /**
     * 上传失败
     */
    void onFailure(int code, String msg);
}
