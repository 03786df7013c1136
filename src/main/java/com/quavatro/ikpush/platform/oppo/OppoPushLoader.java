/*
 * Registers the device with the Heytap push SDK and passes the resulting token to the app's
 * RegisterHelper, the Flutter bridge and the Rong PushManager. init checks for push support and,
 * on the first resumed activity, requests notification permission once. register binds a token to
 * a user id, taking it from the cached field, then the SDK, then the Rong token cache.
 * registerByDeviceId registers without a user and, when neither the SDK nor the cache has a token,
 * starts an asynchronous SDK registration whose callback finishes the job.
 */
package com.quavatro.ikpush.platform.oppo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.quavatro.ikpush.platform.PushBridgePlugin;
import com.quavatro.ikpush.platform.PushLoader;
import com.quavatro.ikpush.register.RegisterHelper;
import com.quavatro.ikpush.utils.PushUtils;
import com.quavatro.ingkee.logger.IKLog;

import io.rong.push.PushManager;
import io.rong.push.PushType;
import io.rong.push.common.PushCacheHelper;

import java.util.Locale;

public class OppoPushLoader extends PushLoader {


    /**
     * Starts at -1; register stores the caller's id, and unRegister resets a matching id to 0.
     */
    private int uid = -1;
    /**
     * Once non-empty, register reuses this token without asking the SDK again.
     */
    private String pushToken = "";

    /**
     * Push-type code sent to RegisterHelper with every token from this loader.
     */
    public static final int PUSH_TYPE_OPPO = 9;

    @Override
    public void init(final Context context) {
        // The SDK is initialized before the support check; on unsupported devices no lifecycle
        // callback is installed.
        HeytapPushManager.init(context, true);
        if (!HeytapPushManager.isSupportPush(context)) {
            return;
        }
        ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Asks for permission on the first resume, then unregisters itself so later
                // resumes do not ask again.
                HeytapPushManager.requestNotificationPermission();
                ((Application) context).unregisterActivityLifecycleCallbacks(this);
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    @Override
    public void register(Context context, int uid) {
        this.uid = uid;
        if (!HeytapPushManager.isSupportPush(context)) {
            return;
        }
        // Token order: the cached field, then the SDK's current register ID, then the Rong cache;
        // if all three are empty, nothing is registered.
        if (pushToken.isEmpty()) {
            String token = HeytapPushManager.getRegisterID();
            if (token != null && !token.isEmpty()) {
                pushToken = token;
            }
        }
        //如果融云返回缓存的token
        if (TextUtils.isEmpty(pushToken)) {
            pushToken = getRongCloudOppoCacheToken(context);
        }
        // The same token goes to the app's RegisterHelper with the user id, to the Flutter bridge
        // tagged "oppo_register", and to the Rong PushManager.
        if (!TextUtils.isEmpty(pushToken)) {
            RegisterHelper.register(context, uid, PUSH_TYPE_OPPO, pushToken);
            PushBridgePlugin.getInstance().onGetPushToken(pushToken,"oppo_register");
            PushManager.getInstance().onReceiveToken(context, PushType.OPPO, pushToken);
        }
    }

    @Override
    public void unRegister(Context context, int uid) {
        // The stored id is cleared only when it matches; pushToken is kept, and no SDK or
        // RegisterHelper call is made.
        if (uid == this.uid){
            this.uid =0;
        }
    }

    /**
     * 不做uid与设备信息的绑定操作，仅向push平台注册该设备信息
     *
     * @param context 一般为applicationContext
     */
    @Override
    public void registerByDeviceId(Context context) {
        IKLog.d("PushUtils", "OppoPushLoader registerByDeviceId isSupportPush:" + HeytapPushManager.isSupportPush(context));
        if (!HeytapPushManager.isSupportPush(context)) {
            return;
        }
        // Unlike register, this ignores pushToken and asks the SDK directly; an SDK token takes
        // precedence over the Rong cache.
        String token = HeytapPushManager.getRegisterID();
        if (!TextUtils.isEmpty(token)) {
            RegisterHelper.registerByDeviceId(context, PUSH_TYPE_OPPO, token);
        } else {
            String rongcloudCacheToken = getRongCloudOppoCacheToken(context);
            if (!TextUtils.isEmpty(rongcloudCacheToken)) {
                RegisterHelper.registerByDeviceId(context, PUSH_TYPE_OPPO, rongcloudCacheToken);
                return;
            }
            // 获取厂商参数
            Bundle metaData = PushUtils.getMetaData(context);
            if (metaData == null) {
                return;
            }
            // 获取Token异步监听器
            ICallBackResultService pushCallback = HeytapPushManager.getPushCallback();
            // The SDK's current callback is passed into the adapter; this subclass calls
            // super.onRegister before its own handling.
            OppoResultBackAdapter registerCallback = new OppoResultBackAdapter(pushCallback) {

                @Override
                public void onRegister(int code, String registerID) {
                    super.onRegister(code, registerID);
                    IKLog.d("PushUtils", String.format(Locale.getDefault(), "OppoPushLoader onRegister:  responseCode %d, token = %s ", code, registerID));
                    // Only code 0 with a non-empty ID is registered; any other result is only
                    // logged.
                    if (code == 0 && !TextUtils.isEmpty(registerID)) {
                        RegisterHelper.registerByDeviceId(context, PUSH_TYPE_OPPO, registerID);
                    } else {
                        IKLog.d("PushUtils", String.format(Locale.getDefault(), "OppoPushLoader register fail, errorCode = %d", code));
                    }
                }
            };
            // A missing metadata entry makes getString return null for that argument.
            HeytapPushManager.register(context, metaData.getString("OPPO_APP_KEY"), metaData.getString("OPPO_APP_SECRET"), registerCallback);
        }
    }

    /**
     * Reads the Rong cache as "type|token". For example, a value whose first field equals
     * PushType.OPPO's name and whose second field is "abc123" returns "abc123". A value with
     * another type, with no pipe (array length 1), or with an empty second field returns "". Index
     * 0 always exists because splitting a non-empty string yields at least one element.
     */
    private String getRongCloudOppoCacheToken(Context context) {
        String pushCache = PushCacheHelper.getInstance().getCachedTokenInfo(context);
        String rongcloudCacheToken = "";
        if (!TextUtils.isEmpty(pushCache)) {
            String[] token_infos = pushCache.split("\\|");
            if (TextUtils.equals(token_infos[0], PushType.OPPO.getName()) && token_infos.length > 1 && !TextUtils.isEmpty(token_infos[1])) {
                rongcloudCacheToken = token_infos[1];
            }
        }
        return rongcloudCacheToken;
    }

    /**
     * 不做uid与设备信息的绑定操作，仅向push平台解绑注册该设备信息
     *
     * @param context 一般为applicationContext
     */
    @Override
    public void unRegisterByDeviceId(Context context) {
        // Only logs; no SDK or RegisterHelper call is made.
        IKLog.d("PushUtils", "OppoPushLoader unRegisterByDeviceId");
    }

}
