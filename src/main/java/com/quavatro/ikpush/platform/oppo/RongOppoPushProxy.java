/*
 * Replaces the Rong push library's processor for PushType.OPPO with one that registers through the
 * Heytap push SDK and fans the results out. injection installs an instance in PushFactory,
 * optionally wrapping a callback supplied by the app. register initializes the SDK and registers
 * with the key and secret from PushConfig; on Android O and later it also creates the notification
 * channel. Each SDK callback is logged and forwarded to the wrapped callback when one is present.
 * The register callback also reports the token or the error code to PushManager and passes the
 * registerID to the Flutter bridge.
 */
package com.quavatro.ikpush.platform.oppo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.quavatro.ikpush.platform.PushBridgePlugin;

import io.rong.common.fwlog.FwLog;
import io.rong.common.rlog.RLog;
import io.rong.push.PushErrorCode;
import io.rong.push.PushManager;
import io.rong.push.PushType;
import io.rong.push.platform.IPush;
import io.rong.push.pushconfig.PushConfig;
import io.rong.push.pushconfig.PushFactory;

public class RongOppoPushProxy implements IPush {

    /**
     * May be null; every forward below checks it, so results then reach only PushManager and the
     * bridge.
     */
    private final ICallBackResultService mICallBackResultService;

    /**
     * Private, so injection is the only way to create and install an instance.
     */
    private RongOppoPushProxy(ICallBackResultService iCallBackResultService ) {
        mICallBackResultService = iCallBackResultService;
    }

    public static void injection(ICallBackResultService iCallBackResultService) {
        // Installs a new proxy for PushType.OPPO that wraps the given callback, which may be null.
        PushFactory.setPushProcessor(PushType.OPPO, new RongOppoPushProxy(iCallBackResultService));
    }

    @Override
    public void register(final Context context, PushConfig config, long delayMills) {
        // delayMills only appears in this log entry; registration starts immediately.
        FwLog.info(
                FwLog.LogTag.L_PUSH_CONFIG_REGISTER_T,
                FwLog.param("id", delayMills)
                        .add("pushType", PushType.OPPO.getName())
                        .add("info", "start register"));
        // init runs on every register call, before the support check decides which branch is
        // taken.
        HeytapPushManager.init(context, true);
        if (HeytapPushManager.isSupportPush(context)) {
            RLog.d("OppoPush", "Oppo push start to register");
            // The SDK receives the application context, while the callbacks below report with the
            // context passed in.
            HeytapPushManager.register(
                                    context.getApplicationContext(),
                                    config.getOppoAppKey(),
                                    config.getOppoAppSecret(),
                                    new ICallBackResultService() {



                                        @Override
                                        public void onRegister(int responseCode, String registerID) {
                                            RLog.d(
                                                    "OppoPush",
                                                    "Oppo Push onRegister responseCode "
                                                            + String.valueOf(responseCode)
                                                            + ",registerID:"
                                                            + registerID);
                                            // Response code 0 means success and the token goes to
                                            // PushManager; any other code is reported as a
                                            // "request_token" error carrying that code.
                                            if (responseCode == 0) {
                                                PushManager.getInstance()
                                                        .onReceiveToken(
                                                                context, PushType.OPPO, registerID);
                                            } else {
                                                PushManager.getInstance()
                                                        .onErrorResponse(
                                                                context,
                                                                PushType.OPPO,
                                                                "request_token",
                                                                responseCode);
                                            }
                                            // The wrapped callback sees the result after
                                            // PushManager has handled it.
                                            if (mICallBackResultService != null) {
                                                mICallBackResultService.onRegister(responseCode, registerID);
                                            }
                                            // Runs after both success and failure, so the bridge
                                            // logs the registerID whatever the response code.
                                            PushBridgePlugin.getInstance().onGetPushToken(registerID,"RongOppoPushProxy");
                                        }


                                        @Override
                                        public void onUnRegister(int responseCode) {
                                            RLog.d(
                                                    "OppoPush",
                                                    "OPPO Push onUnRegister - responseCode:"
                                                            + responseCode);
                                            // This and the following callbacks only log and then
                                            // forward to the wrapped callback when one was
                                            // injected.
                                            if (mICallBackResultService != null) {
                                                mICallBackResultService.onUnRegister(responseCode);
                                            }
                                        }

                                        @Override
                                        public void onSetPushTime(int responseCode, String pushTime) {
                                            RLog.d(
                                                    "OppoPush",
                                                    "OPPO Push onSetPushTime - responseCode:"
                                                            + responseCode
                                                            + ",pushTime:"
                                                            + pushTime);
                                            if (mICallBackResultService != null) {
                                                mICallBackResultService.onSetPushTime(responseCode, pushTime);
                                            }
                                        }

                                        @Override
                                        public void onGetPushStatus(int responseCode, int status) {
                                            RLog.d(
                                                    "OppoPush",
                                                    "OPPO Push onGetPushStatus - responseCode:"
                                                            + responseCode
                                                            + ",status:"
                                                            + status);
                                            if (mICallBackResultService != null) {
                                                mICallBackResultService.onGetPushStatus(
                                                        responseCode, status);
                                            }
                                        }

                                        @Override
                                        public void onGetNotificationStatus(
                                                int responseCode, int status) {
                                            RLog.d(
                                                    "OppoPush",
                                                    "OPPO Push onGetNotificationStatus - responseCode:"
                                                            + responseCode
                                                            + ",status:"
                                                            + status);
                                            if (mICallBackResultService != null) {
                                                mICallBackResultService.onGetNotificationStatus(
                                                        responseCode, status);
                                            }
                                        }

                                        @Override
                                        public void onError(int errorCode, String message) {
                                            // Errors are only logged; unlike the other callbacks,
                                            // they are not forwarded to the wrapped callback.
                                            RLog.e("OppoPush", "OPPO Push onError - msg:" + message);
                                        }
                                    });

            // Android 8.0以上的系统需要创建notification channel才能展示推送通知
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is created only when the notification service is available.
                NotificationManager nm =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    // The channel name comes from a string resource looked up by name at runtime;
                    // if the app defines no rc_notification_channel_name, getIdentifier returns 0
                    // and getString throws Resources.NotFoundException.
                    String name =
                            context.getResources()
                                    .getString(
                                            context.getResources()
                                                    .getIdentifier(
                                                            "rc_notification_channel_name",
                                                            "string",
                                                            context.getPackageName()));
                    // Channel id "rc_notification_id" with default importance; lights are enabled
                    // and set to green.
                    NotificationChannel notificationChannel =
                            new NotificationChannel(
                                    "rc_notification_id", name, NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.GREEN);
                    // Creating a channel whose id already exists does not add a second one, so
                    // repeated register calls reuse the same channel.
                    nm.createNotificationChannel(notificationChannel);
                }
            }

        } else {
            // Unsupported devices get no SDK registration and no channel; PushManager receives the
            // NOT_SUPPORT_BY_OFFICIAL_PUSH code for "request_token" instead.
            RLog.e("OppoPush", "the phone is not support oppo push!");
            PushManager.getInstance()
                    .onErrorResponse(
                            context,
                            PushType.OPPO,
                            "request_token",
                            PushErrorCode.NOT_SUPPORT_BY_OFFICIAL_PUSH.getCode());
        }

    }

    @Override
    public PushType getPushType() {
        // Ties this processor to the same type used as its key in injection.
        return PushType.OPPO;
    }


    /**
     * Empty implementations of every callback, so a caller can override only the ones it needs,
     * for example before passing it to injection.
     */
    public static class SimpleCallBackResultService implements ICallBackResultService {
        @Override
        public void onRegister(int responseCode, String registerID) {

        }

        @Override
        public void onUnRegister(int responseCode) {

        }

        @Override
        public void onSetPushTime(int responseCode, String pushTime) {

        }

        @Override
        public void onGetPushStatus(int responseCode, int status) {

        }

        @Override
        public void onGetNotificationStatus(int responseCode, int status) {

        }

        @Override
        public void onError(int errorCode, String message) {

        }
    }
}
