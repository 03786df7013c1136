package com.talrivan.network.talrivan_network.http;

/**
 * Callback for the PUT upload; FileUploader forwards each event to the main thread.
 */
public interface UploadProgressListener extends Progressive{

    /**
     * 上传成功
     */
    void onFinished();

    /**
     * 上传开始
     */
    void onStart();

    /**
     * 上传失败
     * @param errorCode - 后端返回错误码
     * @param errorMsg - 后端返回错误信息
     */
    void onFailure(int errorCode, String errorMsg);

}
