/*
 * Keeps a started Android service in the foreground with one ongoing notification whose title,
 * text and tap target come from the start intent. onCreate posts a default notification at once.
 * Each later onStartCommand that carries all three extras rebuilds it under the same id, so it
 * replaces the one shown. The title, content and route fields are shared between onStartCommand
 * and createForegroundNotification, so a tap delivers the route from the last full start command
 * to MainActivity. onDestroy removes the notification and stops the service.
 */
package com.talrivan.cupid.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.talrivan.cupid.LauncherActivity;
import com.talrivan.cupid.MainActivity;
import com.talrivan.cupid.R;

/**
 * 前台服务
 */
public class ForegroundService extends Service {

    private static final String TAG = ForegroundService.class.getSimpleName();

    /**
     * Every startForeground call uses this one id, so each call replaces the same notification
     * rather than adding a second one.
     */
    private static int NOTIFICATION_ID = 1000000;

    /**
     * Filled from the start intent and possibly null; TextUtils.isEmpty treats null as empty, so
     * an empty title or content falls back to default text when the notification is built.
     */
    String title = "";
    String content = "";
    String route = "";

    /**
     * Replaced on every createForegroundNotification call; only the latest builder is kept.
     */
    private NotificationCompat.Builder notificationBuilder;

    public ForegroundService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            Log.e(TAG, "onCreate");
            // This runs before any extras arrive, so the first notification shows the app name and
            // the fixed default text. A failure here is only logged.
            Notification notification = createForegroundNotification();
            startForeground(NOTIFICATION_ID, notification);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to register ForegroundMsgReceiver.");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "onBind");
        // Returning null means clients cannot bind, so the service is only ever started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            Log.e(TAG, "onStartCommand");

            // Returning START_NOT_STICKY here asks the system not to recreate the service again if
            // it is killed.
            if(intent == null) {
                return START_NOT_STICKY;
            }

            // The fields are overwritten even when the check below fails. For example, extras
            // title "A" and content "B" with no route store A, B and null, post nothing new, and
            // leave those values for the next rebuild.
            title = intent.getStringExtra("title");
            content = intent.getStringExtra("content");
            route = intent.getStringExtra("route");

            // The notification is rebuilt only when all three extras are non-empty.
            if(!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content)&& !TextUtils.isEmpty(route)) {
                Notification notification = createForegroundNotification();
                startForeground(NOTIFICATION_ID, notification);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        try {
            Log.e(TAG, "onDestroy");

            // stopForeground(true) removes the ongoing notification before stopSelf.
            stopAll();
        } catch (Exception ex) {
            Log.e(TAG, "Failed to unregister ForegroundMsgReceiver.");
        }
        super.onDestroy();
    }

    private Notification createForegroundNotification() {

        // (必须)创建通知管理器，用于发送消息
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // (必须)定义一个通道id
        String channelId = "notification_channel_foreground_service";
        // (必须)定义一个通道名称
        String channelName = "前台保活通知";

        // 创建通知渠道
        NotificationChannel channel = null;
        // Notification channels exist only from Android 8.0. On older versions channel stays null,
        // and the builder ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Calling createNotificationChannel again with the same id updates the existing
            // channel rather than adding another, so this can run on every rebuild.
            channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Channel description");
        }

        if (channel != null && notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }

        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setSmallIcon(R.mipmap.yx_ic_launcher);
        notificationBuilder.setContentTitle(TextUtils.isEmpty(title) ? getAppName(this) : title);
        notificationBuilder.setContentText(TextUtils.isEmpty(content)?"运行中，可收到文字及视频通话！":content);
        notificationBuilder.setWhen(System.currentTimeMillis());

        // （可选）增加点击通知的响应
        Intent notificationIntent = buildIntent();

        // Under this key, a null route is carried as a null extra.
        notificationIntent.putExtra("cupidDeepLink", route);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so the latest route
        // overwrites earlier extras. Android 12 and later require its mutability to be named.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);

        // 生成Notification
        return notificationBuilder.build();
    }

    private Intent buildIntent() {
        // Taps open MainActivity. buildLauncherActivityIntent builds an alternative that opens
        // LauncherActivity in a fresh task.
        return buildMainActivityIntent();
    }

    /**
     * 构建点击通知后跳转到 {@link LauncherActivity} 的Intent
     */
    private Intent buildLauncherActivityIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(this, LauncherActivity.class));
        // CLEAR_TASK together with NEW_TASK finishes every activity in the existing task before
        // LauncherActivity starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return intent;
    }

    /**
     * 构建点击通知后跳转的Intent
     */
    private Intent buildMainActivityIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(this, MainActivity.class));
        // With ACTION_MAIN and CATEGORY_LAUNCHER, RESET_TASK_IF_NEEDED brings an existing task
        // forward the way the launcher icon does, rather than stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        return intent;
    }

    public static String getAppName(Context context) {
        int labelRes = 0;
        try {
            // labelRes is 0 when the app label is a literal string rather than a resource.
            // getString(0) then throws, and the method returns the fixed fallback name.
            labelRes = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
            return "月下交友";
        }
    }
    public void stopAll(){
        // The true argument removes the notification as well as leaving the foreground state.
        stopForeground(true);
        stopSelf();
    }
}
