// Stand-in for Rong Cloud's push manager (a vendor service that is not served): a vendor token
// it receives is cached on the device, as Rong does.
package io.rong.push;

import android.content.Context;

import io.rong.push.common.PushCacheHelper;

public final class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void onReceiveToken(Context context, PushType type, String token) {
        PushCacheHelper.getInstance().saveTokenInfo(context, type.getName() + "|" + token);
    }
}
