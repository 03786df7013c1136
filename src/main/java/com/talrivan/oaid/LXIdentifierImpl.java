/*
 * Fetches device advertising identifiers through the identifier SDK and acts as the listener for
 * its results. One shared instance loads the native library when it is created. On its first
 * successful fetch it sets up the SDK certificate from an asset file, and then starts the SDK with
 * itself as listener. When onSupport is called, the oaid, vaid and aaid values are written into
 * one map that is kept between calls and handed to the updater registered last.
 */
package com.talrivan.oaid;

import android.content.Context;
import android.util.ArrayMap;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

public class LXIdentifierImpl implements IIdentifierListener {

    /**
     * The holder class is initialized on the first getInstance call, and JVM class loading makes
     * that creation happen once.
     */
    private static class SingleHolder {
        private static final LXIdentifierImpl sLXIdentifier = new LXIdentifierImpl();
    }

    private static final int HELPER_VERSION_CODE = 20220420;
    private static final String ASSET_FILE_NAME_CERT = "com.talrivan.moondating.cert.pem";
    private DevicesIdsUpdater mUpdater;
    private final Map<String, String> mData;
    private boolean isCertInit = false;

    private static final String TAG = "LXIdentifierImpl";

    public static LXIdentifierImpl getInstance() {
        return SingleHolder.sLXIdentifier;
    }

    private LXIdentifierImpl() {
        // Loads the native library the SDK needs. If it is missing, System.loadLibrary throws, and
        // getInstance fails with it.
        System.loadLibrary("msaoaidsec");
        if (MdidSdkHelper.SDK_VERSION_CODE != HELPER_VERSION_CODE) {
            Log.w(TAG,"SDK version not match.");
        }
        mData = new ArrayMap<>(3);
    }

    public int fetchDeviceIds(Context context,DevicesIdsUpdater updater) {
        // Certificate setup is tried again on every fetch until it succeeds, and the 5000 ms
        // global timeout is set again on each attempt.
        if (!isCertInit) {
            isCertInit = MdidSdkHelper.InitCert(context, loadPemFromAssetFile(context, ASSET_FILE_NAME_CERT));
            if (!isCertInit) {
                Log.e(TAG, "getDeviceIds: cert init failed");
            }
            MdidSdkHelper.setGlobalTimeout(5000);
        }
        // Only the most recent updater is kept, so a result arriving later goes to the last
        // caller.
        mUpdater = updater;
        // The SDK's init result code is returned unchanged, and the identifiers arrive later
        // through onSupport.
        return MdidSdkHelper.InitSdk(context, false, this);
    }

    @Override
    public void onSupport(IdSupplier supplier) {
        if (supplier == null) return;
        // After a non-null supplier the map holds exactly three keys, with a null identifier
        // stored as an empty string. A null supplier leaves the previous values untouched.
        mData.clear();
        String oaid = supplier.getOAID();
        if (oaid == null) {
            oaid = "";
        }
        mData.put("oaid", oaid);
        String vaid = supplier.getVAID();
        if (vaid == null) {
            vaid = "";
        }
        mData.put("vaid", vaid);
        String aaid = supplier.getAAID();
        if (aaid == null) {
            aaid = "";
        }
        mData.put("aaid", aaid);
        if (mUpdater != null) {
            mUpdater.onUpdate(mData);
        }
    }

    public Map<String,String> getData() {
        // Returns the live map, not a copy, so callers see later updates and the clear done in
        // onSupport.
        return mData;
    }

    public static String loadPemFromAssetFile(Context ctx, String assetName) {
        try {
            InputStream is = ctx.getAssets().open(assetName);
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            StringBuilder builder = new StringBuilder();
            String line;
            // A newline is added after each line so the PEM keeps its line structure. A read
            // failure gives an empty string.
            while ((line = in.readLine()) != null) {
                builder.append(line);
                builder.append('\n');
            }
            return builder.toString();
        } catch (IOException e) {
            Log.e(TAG, "loadPemFromAssetFile failed");
            return "";
        }
    }

    public interface DevicesIdsUpdater {
        void onUpdate(Map<String, String> values);
    }
}
