// Stand-in for the MSA identifier SDK (a device service that is not served). It answers the
// device's identifiers from what Android gives: the OAID is Settings.Secure.ANDROID_ID, the VAID
// and AAID are name-based UUIDs of it for this app. InitSdk returns at once with the "result
// delayed" code and answers through the listener on another thread, as the SDK does.
package com.bun.miitmdid.core;

import android.content.Context;
import android.provider.Settings;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class MdidSdkHelper {
    public static final int SDK_VERSION_CODE = 20220420;
    private static final int INIT_INFO_RESULT_DELAY = 1008614;
    private static long globalTimeout;

    private MdidSdkHelper() {
    }

    /** Takes the app's certificate; false when there is none. */
    public static boolean InitCert(Context context, String pem) {
        return pem != null && pem.contains("-----BEGIN CERTIFICATE-----");
    }

    public static void setGlobalTimeout(long timeoutMs) {
        globalTimeout = timeoutMs;
    }

    public static int InitSdk(Context context, boolean logOn, IIdentifierListener listener) {
        Context app = context.getApplicationContext();
        Thread answer = new Thread(() -> {
            String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
            listener.onSupport(new IdSupplier() {
                @Override
                public String getOAID() {
                    return androidId;
                }

                @Override
                public String getVAID() {
                    return androidId == null ? null : uuid("vaid:" + androidId);
                }

                @Override
                public String getAAID() {
                    return androidId == null ? null : uuid("aaid:" + app.getPackageName() + ":" + androidId);
                }
            });
        }, "msa-identifier");
        answer.start();
        return INIT_INFO_RESULT_DELAY;
    }

    private static String uuid(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
