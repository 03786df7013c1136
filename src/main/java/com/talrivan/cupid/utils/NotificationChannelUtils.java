/*
 * Registers the app's notification channels in one group and gives senders the matching channel
 * ids. initMsgChannel creates the group plus a new-message, a video-call and a default channel. On
 * devices where BuildProps.isXiaomi() is true, the first two channels use numeric ids instead of
 * named ones. getNotificationChannel applies the same device test, so the id it returns matches a
 * channel that initMsgChannel created.
 */
package com.talrivan.cupid.utils;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.talrivan.cupid.R;
import com.quavatro.ikpush.utils.BuildProps;

public class NotificationChannelUtils {
public static void initMsgChannel(Application context){

    // Channels and channel groups exist only from Android 8.0 (API 26), so below that nothing is
    // registered.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { //8.0以下直接返回
        return;
    }
    final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
    // The group id is fixed, and its visible name comes from resources.
    NotificationChannelGroup channelGroup = new NotificationChannelGroup("LXMsgGroup", context.getString(R.string.lx_msg_group));
    notificationManagerCompat.createNotificationChannelGroup(channelGroup);
    // Only the message and call channel ids depend on the device. The default channel below gets
    // the same id everywhere, at default importance rather than high.
    if (BuildProps.isXiaomi()) {
        //新消息
        createMsgChannel(notificationManagerCompat, channelGroup, context, "107804", R.string.lx_new_arrival_msg, NotificationManager.IMPORTANCE_HIGH, R.string.lx_new_arrival_msg_desc, false);
        //视频通话
        createMsgChannel(notificationManagerCompat, channelGroup, context, "107805", R.string.lx_video_call_msg, NotificationManager.IMPORTANCE_HIGH, R.string.lx_video_call_msg_desc, true);
    } else {
        //新消息
        createMsgChannel(notificationManagerCompat, channelGroup, context, "LXMsgArrive", R.string.lx_new_arrival_msg, NotificationManager.IMPORTANCE_HIGH, R.string.lx_new_arrival_msg_desc, false);
        //视频通话
        createMsgChannel(notificationManagerCompat, channelGroup, context, "LXVideoCall", R.string.lx_video_call_msg, NotificationManager.IMPORTANCE_HIGH, R.string.lx_video_call_msg_desc, true);
    }
    //默认
    createMsgChannel(notificationManagerCompat, channelGroup, context, "LxDefaultChannelId", R.string.lx_default_msg, NotificationManager.IMPORTANCE_DEFAULT, R.string.lx_default_msg_desc, false);
}

/**
 * Builds one channel with lights, vibration and badge turned on, attaches it to the group and
 * registers it. Registering an id that already exists does not add a second channel, so running
 * initMsgChannel on every launch is harmless.
 */
private static void createMsgChannel(NotificationManagerCompat notificationManagerCompat,
                                     NotificationChannelGroup notificationChannelGroup,
                                     Application context,
                                     String id,
                                     int titleId,
                                     int importance,
                                     int descId,
                                     boolean isVideoCall) {
    // The version is checked again here because the NotificationChannel constructor itself needs
    // API 26.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannel channel = new NotificationChannel(id, context.getString(titleId), importance);
        channel.setGroup(notificationChannelGroup.getId());
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setShowBadge(true);
        channel.setDescription(context.getString(descId));
        notificationManagerCompat.createNotificationChannel(channel);
    }
}

/**
 * Pass true for the video-call channel and false for new messages. For example, false on a
 * non-Xiaomi device returns "LXMsgArrive".
 */
public static String getNotificationChannel(boolean isCallChannel) {
    if (BuildProps.isXiaomi()) {
        return isCallChannel ? "107805" : "107804";
    } else {
        return isCallChannel ? "LXVideoCall" : "LXMsgArrive";
    }
}
}
