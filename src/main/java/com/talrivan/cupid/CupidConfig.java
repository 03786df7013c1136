/*
 * Holds process-wide static settings: the test-environment flag, the screen size, fixed server
 * paths and the server base URL. init must run with a Context first, because until then both
 * screen sizes stay 0 and the stored flag is not read. globalUseTestEnv acts as a master switch,
 * so while it is false both init and isTestEnv force the answer to false.
 */
package com.talrivan.cupid;

import android.content.Context;
import android.util.Log;

import com.talrivan.cupid.utils.ScreenUtil;
import com.quavatro.ingkee.base.utils.io.PreferenceStore;

import galvimex.talrivan_push.GalviMexPlugin;

import io.flutter.plugins.UserInfoPlugin;

public class CupidConfig {
    private static boolean isUsingTestEnv = true;
    private static final String ENV_PREFER = "key_is_test_env";
    private static PreferenceStore.BooleanStore sTestEnvStore = PreferenceStore.ofBoolean(ENV_PREFER, true);
    /**
     * Defaults to false, so it has to be set to true before init for the stored test flag to be
     * read at all.
     */
    public static boolean globalUseTestEnv;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static final String UPLOAD_TOKEN_PATH = "/upload/token";
    public static final String TRACK_PATH = "/track/upload";

    /**
     * The one setting: the base URL of the app's own servers (upload token, tracking, push
     * registration). The system property cupid.server overrides the release domain, e.g. to point
     * a run at 127.0.0.1.
     */
    public static String serverUrl() {
        return System.getProperty("cupid.server", GalviMexPlugin.RELEASE_DOMAIN);
    }

    /**
     * 初始化时， 传入Context
     */
    public static void init(Context context) {
        // For example, with the switch off, init stores false without calling UserInfoPlugin.
        if (globalUseTestEnv) {
            isUsingTestEnv = UserInfoPlugin.getIsTestEnv(context);
        } else {
            isUsingTestEnv = false;
        }

        screenWidth = ScreenUtil.getScreenWidth(context);
        screenHeight = ScreenUtil.getScreenHeight(context);
        Log.e("cupid:CupidConfig","screenWidth==="+screenWidth+"====screenHeight====="+screenHeight);
        Log.i("cupid:CupidConfig", "init: isUsingTestEnv:" + isUsingTestEnv);
    }

    public static boolean isTestEnv() {
        Log.i("cupid:CupidConfig", "init: isUsingTestEnv:" + isUsingTestEnv);
        // The switch is checked again here, so turning it off after init still yields false.
        if (globalUseTestEnv) {
            return isUsingTestEnv;
        }
        return false;
    }
}
