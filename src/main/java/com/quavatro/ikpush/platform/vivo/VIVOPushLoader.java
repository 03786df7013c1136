/*
 * Connects vivo push to the app's push registration. init starts PushClient and turns push on
 * while no regId exists. register and registerByDeviceId pass the current regId on only when it is
 * non-empty. The uid given to register is kept in the static sUID, which unRegister reads.
 */
package com.quavatro.ikpush.platform.vivo;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quavatro.ikpush.platform.PushBridgePlugin;
import com.quavatro.ikpush.platform.PushLoader;
import com.quavatro.ikpush.register.RegisterHelper;
import com.quavatro.ingkee.logger.IKLog;
import com.vivo.push.PushClient;
import com.vivo.push.util.VivoPushException;

import io.rong.push.PushManager;
import io.rong.push.PushType;

import java.util.Locale;

public class VIVOPushLoader extends PushLoader {

    /**
     * This push type code goes with the regId in both the uid registration and the device-id
     * registration.
     */
    public static final int PUSH_TYPE_VIVO = 10;

    private static final String TAG = "VIVOPushLoader";
    /**
     * register stores this before its support check, so it holds the last uid passed in even on
     * unsupported devices. unRegister resets it to 0.
     */
    protected static int sUID;

    @Override
    public void init(Context context) {
        IKLog.d("PushUtils", "VIVOPushLoader init: ");
        if (!PushClient.getInstance(context).isSupport()) return;
        try {
            PushClient.getInstance(context).initialize();
            String regId = PushClient.getInstance(context).getRegId();
            IKLog.i("PushUtils", "VIVOPushLoader init: regId " + regId);
            // When no regId exists yet, push is turned on. The callback only logs the state it
            // receives.
            if (TextUtils.isEmpty(regId)) {
                PushClient.getInstance(context).turnOnPush(state -> IKLog.i("PushUtils", "VIVOPushLoader onStateChanged: " + state));
            }
        } catch (VivoPushException e) {
            // Initialization errors are only logged and never reach the caller.
            IKLog.e("PushUtils", Log.getStackTraceString(e));
        }
    }

    @Override
    public void register(Context context, int uid) {
        sUID = uid;
        if (!PushClient.getInstance(context).isSupport()) {
            IKLog.e("PushUtils", "VIVOPushLoader register: vivo push is not support");
            return;
        }
        String regId = PushClient.getInstance(context).getRegId();
        IKLog.i("PushUtils", String.format(Locale.getDefault(), "%s register id = %d, regId = %s", TAG, sUID, regId));
        // With an empty or null regId nothing is reported, so this call only stores sUID.
        if (!TextUtils.isEmpty(regId)) {
            // The same regId goes to three places in order: RegisterHelper with the uid and
            // PUSH_TYPE_VIVO, then PushBridgePlugin tagged "vivo_register", then PushManager as a
            // PushType.VIVO token.
            RegisterHelper.register(context, sUID, PUSH_TYPE_VIVO, regId);//注册regId
            IKLog.i("onGetPushToken", "initTxPush onGetPushToken vivo 开始回传之前 regId=" + regId);
            PushBridgePlugin.getInstance().onGetPushToken(regId, "vivo_register");
            PushManager.getInstance().onReceiveToken(context, PushType.VIVO, regId);

        }
    }

    @Override
    public void unRegister(Context context, int uid) {
        // Only the uid currently held is cleared. A call with any other uid leaves sUID unchanged.
        if (sUID == uid) sUID = 0;//解注册
    }

    @Override
    public void registerByDeviceId(Context context) {
        IKLog.d("PushUtils", "VIVOPushLoader" + "registerByDeviceId isSupport:" + PushClient.getInstance(context).isSupport());
        if (!PushClient.getInstance(context).isSupport()) return;
        String regId = PushClient.getInstance(context).getRegId();
        if (!TextUtils.isEmpty(regId))
            RegisterHelper.registerByDeviceId(context, PUSH_TYPE_VIVO, regId);//注册sn、regId
    }

    @Override
    public void unRegisterByDeviceId(Context context) {
        IKLog.d("PushUtils", "VIVOPushLoader" + "unRegisterByDeviceId");
    }

}
