/*
 * Process-wide singleton holding the UploadConfig that FileUploader reads; init must run before
 * any upload, or each upload reports ERROR_CONFIG. Each convenience method starts a new
 * FileUploader with an empty opt unless one is given.
 */
package com.talrivan.network.talrivan_network.upload.manager;

import java.util.HashMap;

public class IKUploadManager {

    private static final IKUploadManager ourInstance = new IKUploadManager();

    public static IKUploadManager getInstance() {
        return ourInstance;
    }

    private UploadConfig mConfig;

    private IKUploadManager() {
    }

    /**
     * Replaces any previous config; uploads already past their config check keep the one they
     * read.
     */
    public void init(UploadConfig config) {
        mConfig = config;
    }

    public UploadConfig getUploadConfig() {
        return mConfig;
    }

    public void uploadResourceWithType(String type, String filepath, UploadListener listener) {
        new FileUploader().upload(type, filepath, null, null, "", listener);
    }

    public void uploadResourceWithType(String type, String filepath, HashMap<String, String> atomMap, UploadListener listener) {

        new FileUploader().upload(type, filepath, atomMap, null, "", listener);
    }

    public void uploadResourceWithType(String type, String filepath, HashMap<String, String> atomMap, HashMap<String, String> extraMap, UploadListener listener) {
        new FileUploader().upload(type, filepath, atomMap, extraMap, "", listener);
    }

    public void uploadResourceWithTypeAndOpt (String type, String filepath,String opt, UploadListener listener) {
        new FileUploader().upload(type, filepath, null, null, opt, listener);
    }
}
