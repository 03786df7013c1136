/*
 * Upload callbacks, which FileUploader posts one by one onto the main thread.
 */
package com.talrivan.network.talrivan_network.upload.manager;

public interface UploadListener {
    void onStart();
    void onProgress(long total, long current);
    void onSuccess(String url, String md5);
    void onFailure(int code, String error);
}
