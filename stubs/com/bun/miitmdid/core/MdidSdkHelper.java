// Stand-in for the MSA identifier SDK (a device service that is not served). The SDK answers only
// an app whose certificate it has verified; no certificate can be verified here, so InitCert
// refuses every one and InitSdk returns the certificate-error code without asking the device.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public final class MdidSdkHelper {
    public static final int SDK_VERSION_CODE = 20220420;
    private static final int INIT_ERROR_CERT_ERROR = 1008616;

    private MdidSdkHelper() {
    }

    /** Takes the app's certificate; none can be verified here. */
    public static boolean InitCert(Context context, String pem) {
        return false;
    }

    /** How long the SDK waits for the device's answer; nothing is asked here. */
    public static void setGlobalTimeout(long timeoutMs) {
    }

    /** Without a verified certificate no listener is called. */
    public static int InitSdk(Context context, boolean logOn, IIdentifierListener listener) {
        return INIT_ERROR_CERT_ERROR;
    }
}
