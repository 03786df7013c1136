// Stand-in for vivo's push SDK client (a vendor device service that is not served). It serves
// vivo devices only; turning push on issues this device a registration id, kept across runs.
package com.vivo.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.vivo.push.util.VivoPushException;

import java.util.UUID;

public class PushClient {
    private static PushClient instance;
    private final Context appContext;
    private final SharedPreferences store;
    private boolean initialized;

    private PushClient(Context appContext) {
        this.appContext = appContext;
        store = appContext.getSharedPreferences("vivo_push_stand_in", Context.MODE_PRIVATE);
    }

    /** One client for the running application. */
    public static synchronized PushClient getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new PushClient(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isSupport() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public void initialize() throws VivoPushException {
        if (!isSupport()) {
            throw new VivoPushException("not a vivo device");
        }
        initialized = true;
    }

    /** Turns push on: the device gets a registration id; state 0 is success, 101 not initialized. */
    public void turnOnPush(IPushActionListener listener) {
        if (!initialized) {
            listener.onStateChanged(101);
            return;
        }
        if (getRegId() == null) {
            store.edit().putString("regId", "vivo-" + UUID.randomUUID()).apply();
        }
        // The listener runs at once on the caller's thread, whereas vivo's SDK answers
        // asynchronously.
        listener.onStateChanged(0);
    }

    public String getRegId() {
        return store.getString("regId", null);
    }
}
