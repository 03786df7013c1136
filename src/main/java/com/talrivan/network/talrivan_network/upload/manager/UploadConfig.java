/*
 * Supplies the uid, token URL and business name that FileUploader reads for each upload.
 */
package com.talrivan.network.talrivan_network.upload.manager;

import android.content.Context;

public interface UploadConfig {
    String getUid();
    String getBizName();
    String getTokenUrl();
    Context getContext();
}
