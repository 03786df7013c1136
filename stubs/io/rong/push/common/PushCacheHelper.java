// Stand-in for Rong Cloud's push token cache (a vendor service that is not served): "type|token"
// kept in the app's preferences.
package io.rong.push.common;

import android.content.Context;

public final class PushCacheHelper {
    private static final PushCacheHelper INSTANCE = new PushCacheHelper();
    private static final String PREFERENCES = "rong_push_cache";

    private PushCacheHelper() {
    }

    public static PushCacheHelper getInstance() {
        return INSTANCE;
    }

    public String getCachedTokenInfo(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("token_info", "");
    }

    public void saveTokenInfo(Context context, String tokenInfo) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("token_info", tokenInfo).apply();
    }
}
