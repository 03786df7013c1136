// Stand-in for the cloud face-verification SDK (a sign-in-like service that is not rebuilt): it
// checks the parameters that the service requires (among them a live activity to show its screen
// from) and answers on the main thread. Its keyLicence can't be verified here, so with every
// parameter present it refuses the licence; no face is captured and no server is asked.
package com.webank.faceverify;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class WbFaceVerifySdk {
    public static final String CODE_PARAM_ERROR = "41000";
    public static final String CODE_LICENCE_REFUSED = "41001";
    private static final String[] REQUIRED = {"faceId", "orderNo", "appId", "version", "nonce", "userId", "sign", "keyLicence"};

    private WbFaceVerifySdk() {
    }

    /** Starts a verification; the listener hears its outcome. */
    public static void startVerify(Activity activity, Bundle params, Listener listener) {
        String missing = activity == null || activity.isDestroyed() ? "activity" : null;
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
                listener.onResult(false, CODE_LICENCE_REFUSED, "keyLicence 无法在此校验");
            }
        });
    }

    public interface Listener {
        void onResult(boolean success, String code, String message);
    }
}
