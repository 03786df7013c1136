// Stand-in for the cloud face-verification SDK (a sign-in-like service that is not rebuilt): it
// checks the parameters that the service requires and answers on the main thread; no face is
// captured and no server is asked.
package com.webank.faceverify;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class WbFaceVerifySdk {
    public static final String CODE_OK = "0";
    public static final String CODE_PARAM_ERROR = "41000";
    private static final String[] REQUIRED = {"faceId", "orderNo", "appId", "version", "nonce", "userId", "sign", "keyLicence"};

    private WbFaceVerifySdk() {
    }

    /** Starts a verification; the listener hears its outcome. */
    public static void startVerify(Activity activity, Bundle params, Listener listener) {
        String missing = activity == null ? "activity" : null;
        for (int i = 0; missing == null && i < REQUIRED.length; i++) {
            if (TextUtils.isEmpty(params.getString(REQUIRED[i]))) {
                missing = REQUIRED[i];
            }
        }
        String error = missing;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) {
                listener.onResult(false, CODE_PARAM_ERROR, "传入参数有误: " + error);
            } else {
                listener.onResult(true, CODE_OK, "刷脸成功");
            }
        });
    }

    public interface Listener {
        void onResult(boolean success, String code, String message);
    }
}
