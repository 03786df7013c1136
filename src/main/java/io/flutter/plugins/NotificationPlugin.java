/*
 * Bridges Dart calls on the notification channel to Android notifications, overlay call windows, a
 * foreground service, ringing and vibration. A send request goes from onMethodCall to
 * handleSendNotification, which reads the string arguments, posts a system notification, starts
 * the foreground service, shows an overlay window and then plays sound and vibration. The window
 * listeners send user actions back: answering or tapping opens MainActivity with the deep link,
 * and hanging up reports to Dart on the callback channel. The loop player and the vibrator are
 * shared state; the send path starts them and closeFloatWindow stops them, and hang-up, answer,
 * content taps, cancelSuspensionWindow and engine detach all call it.
 */
package io.flutter.plugins;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.talrivan.cupid.LauncherActivity;
import com.talrivan.cupid.MainActivity;
import com.talrivan.cupid.R;
import com.talrivan.cupid.push.LaunchForegroundServiceHelper;
import com.talrivan.cupid.push.floatwindow.CallListener;
import com.talrivan.cupid.push.floatwindow.CallNotificationWindowManager;
import com.talrivan.cupid.push.floatwindow.NormalNotificationWindowManager;
import com.talrivan.cupid.utils.BitmapUtil;
import com.talrivan.videocall.permission.FloatPermissionUtil;
import com.talrivan.videocall.permission.rom.RomUtils;
import com.quavatro.ikpush.utils.BuildProps;

import io.flutter.app.FlutterActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.HashMap;

public class NotificationPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

  public static final String NAME = "com.talrivan.cupid/notification";
  /**
   * Outgoing channel: the plugin invokes hangUpCall on it, and only onAttachedToEngine creates it.
   */
  public static final String CALL_BACK_NAME = "com.talrivan.cupid/notification_callback";
  /**
   * Fallback notification id, used when the uid argument is missing, empty or zero; it is also the
   * only id that cancelNotification removes.
   */
  public static int NOTIFICATION_ID = 1000;
  private MethodChannel channel;
  private Context mContext;
  private ActivityPluginBinding activityPluginBinding;
  private MethodChannel notificationCallbackChannel;
  /**
   * Fetched lazily by vibrate and cancelled by closeFloatWindow; cancelling also stops a one-shot
   * message vibration.
   */
  Vibrator mVibrator;
  /**
   * Looping call ringtone. It stays non-null while ringing, which keeps playLoopSound from
   * starting a second ring until closeFloatWindow releases it and sets it back to null.
   */
  MediaPlayer mMediaPlayer;
  /**
   * Message sound player, created once and replayed for each message; it is released only when the
   * plugin detaches from the engine.
   */
  MediaPlayer mOneSoundPlayer;
  /**
   * Registration path for the older embedding. It creates no callback channel, so hang-ups from
   * the windows are not sent to Dart when the plugin is registered this way.
   */
  public static void registerWith(@NonNull FlutterActivity activity) {
    if (activity.hasPlugin(NAME)) {
      // short circuit plugin registration if a plugin with the given name is already registered
      return;
    }
    NotificationPlugin plugin = new NotificationPlugin();
    plugin.mContext = activity;
    MethodChannel channel = new MethodChannel(activity.getFlutterView(), NAME);
    channel.setMethodCallHandler(plugin);
  }

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
    channel = new MethodChannel(binding.getBinaryMessenger(), NAME);
    channel.setMethodCallHandler(this);
    mContext = binding.getApplicationContext();
    // This channel gets no handler; the plugin only sends on it, and its presence is what lets
    // hangUp reach Dart.
    notificationCallbackChannel = new MethodChannel(binding.getBinaryMessenger(), CALL_BACK_NAME);
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
    // The ringtone and vibration stop, and both players are released.
    closeFloatWindow();
    // The message player is released only here, because closeFloatWindow leaves it alone.
    if (mOneSoundPlayer != null) {
      mOneSoundPlayer.release();
      mOneSoundPlayer = null;
    }
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    activityPluginBinding = binding;
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity();
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    onAttachedToActivity(binding);
  }

  @Override
  public void onDetachedFromActivity() {

  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull final MethodChannel.Result result) {
    // The two send methods reply when their work is done; the others reply success straight away.
    switch (call.method) {
      case "launchForegroundService":
        // Starts the service with an empty title, description and deep link; the send path starts
        // it again with real values.
        LaunchForegroundServiceHelper.startForegroundService("","","");
        result.success(null);
        break;
      case "stopForegroundService":
        LaunchForegroundServiceHelper.stopForegroundService();
        result.success(null);
        break;
      case "sendNotificationWithLauncher":
        // The notification built on this intent restarts the app from LauncherActivity when
        // tapped.
        Intent launcherIntent = buildLauncherActivityIntent();
        handleSendNotification(call, result, launcherIntent);
        break;
      case "sendNotificationWithMain":
        Intent mainIntent = buildMainActivityIntent();
        handleSendNotification(call, result, mainIntent);
        break;
      case "cancelNotification":
        // Removes only the notification posted under the fallback id; notifications posted under a
        // nonzero uid stay.
        NotificationManagerCompat.from(mContext).cancel(NOTIFICATION_ID);
        result.success(null);
        break;
      case "cancelAllNotification":
        NotificationManagerCompat.from(mContext).cancelAll();
        result.success(null);
        break;
      case "cancelSuspensionWindow":
        closeFloatWindow();
        result.success(null);
        break;
      default:
        result.notImplemented();
    }
  }

  private Intent buildLauncherActivityIntent() {
    Intent intent = new Intent(mContext, LauncherActivity.class);
    // NEW_TASK is required because mContext may be the application context rather than an
    // Activity; CLEAR_TASK drops any existing task, so LauncherActivity starts fresh.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    return intent;
  }

  private Intent buildMainActivityIntent() {
    // MAIN plus LAUNCHER with RESET_TASK_IF_NEEDED matches a launcher tap, so an existing app task
    // is brought to the front rather than cleared.
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    intent.setComponent(new ComponentName(mContext, MainActivity.class));
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    return intent;
  }

  /**
   * The steps run in order inside one try, so an exception in an early step skips the later ones.
   * Any exception becomes an error reply with code "-1" and the exception message, or "" if it has
   * none.
   */
  private void handleSendNotification(MethodCall call, @NonNull final MethodChannel.Result result, Intent intent) {
    try {
      if (mContext != null) {
        String icon = getParams(call, "icon");
        String title = getParams(call, "title");
        String desc = getParams(call, "desc");
        // Parsing examples: "42" gives 42, a missing or empty value gives 0, and "abc" throws
        // NumberFormatException, which the catch below turns into the error reply.
        int uid = !TextUtils.isEmpty(getParams(call, "uid")) ? Integer.valueOf(getParams(call, "uid")) : 0;
        String liveId = getParams(call, "liveId");
        String deeplink = getParams(call, "deeplink");
        String fakeCall = getParams(call, "fakeCall");
        String liveType = getParams(call, "liveType");
        String voiceOn = getParams(call, "voiceOn");
        String vibrationOn = getParams(call, "vibrationOn");

        // isCall only needs a non-empty liveType, while the window and channel choices treat only
        // "1" and "2" as calls; a liveType of "3" rings in a loop but shows the normal message
        // window.
        boolean isCall = !TextUtils.isEmpty(liveType);
        // A toggle counts as on only for the exact string "1"; "true", "" or a missing value is
        // off.
        boolean isVoiceOn = "1".equals(voiceOn);
        boolean isVibrationOn = "1".equals(vibrationOn);

        sendCustomNotification(icon, title, desc, uid, deeplink, intent, liveType);
        LaunchForegroundServiceHelper.startForegroundService(title,desc,deeplink);
        showWindow(title, desc, icon, deeplink, liveId, isCall, fakeCall, liveType);
        report(isCall, isVoiceOn, isVibrationOn);
        result.success(null);
      }
    } catch (Exception e) {
      result.error("-1", e.getMessage() != null ? e.getMessage() : "", null);
    }
  }

  private void showWindow(
      String title,
      String desc,
      String icon,
      final String deepLink,
      final String liveId,
      boolean isCall,
      final String fakeCall,
      String liveType) {
    // The window is skipped without overlay permission, which the app holds whether or not a
    // screen is attached.
    if (!FloatPermissionUtil.checkFloatPermission(mContext)) {
      return;
    }
    // liveType "2" shows the call window with mode 2 and "1" with mode 1; the two listeners are
    // identical, and only the mode passed differs.
    if (isAudio(liveType)) {
      CallNotificationWindowManager.getInstance()
          .showNotificationWindow(
              mContext,
              title,
              desc,
              icon,
              deepLink,
              2,
              new DefaultCallListener() {
                @Override
                public void onHangUp() {
                  hangUpVoiceAndVideo(liveId, fakeCall);
                }

                @Override
                public void onAnswer() {
                  answer(deepLink);
                }

                @Override
                public void onContentClick() {
                  contentClick(deepLink);
                }
              });
    } else if (isVideo(liveType)) {
      CallNotificationWindowManager.getInstance()
          .showNotificationWindow(
              mContext,
              title,
              desc,
              icon,
              deepLink,
              1,
              new DefaultCallListener() {
                @Override
                public void onHangUp() {
                  hangUpVoiceAndVideo(liveId, fakeCall);
                }

                @Override
                public void onAnswer() {
                  answer(deepLink);
                }

                @Override
                public void onContentClick() {
                  contentClick(deepLink);
                }
              });

    } else {
      // Any other liveType gets the message window. Its taps open MainActivity and dismiss only
      // this window, without touching the ringtone or the vibrator.
      NormalNotificationWindowManager.getInstance()
          .showNotificationWindow(
              mContext,
              title,
              desc,
              icon,
              deepLink,
              new DefaultCallListener() {
                @Override
                public void onContentClick() {
                  startToMainActivity(deepLink);
                  NormalNotificationWindowManager.getInstance().dismissNotificationWindow();
                }

                @Override
                public void onDismissFloatPop() {
                  NormalNotificationWindowManager.getInstance().dismissNotificationWindow();
                }
              });
    }
  }

  /**
   * Reports the hang-up to Dart first, then stops the ring and vibration and closes the call
   * window.
   */
  private void hangUpVoiceAndVideo(String liveId, String fakeCall) {
    hangUp(liveId, fakeCall);
    closeFloatWindow();
  }

  /**
   * Answer and content taps behave the same: they open MainActivity with the deep link, then stop
   * ringing and close the call window.
   */
  private void answer(String deepLink) {
    startToMainActivity(deepLink);
    closeFloatWindow();
  }

  private void contentClick(String deepLink) {
    startToMainActivity(deepLink);
    closeFloatWindow();
  }

  private void dismissFloatPop() {
    closeFloatWindow();
  }

  /**
   * A failure to send, such as a cancelled PendingIntent, is only logged.
   */
  private void startToMainActivity(String deepLink) {
    Intent softIntent = buildMainActivityIntent();
    softIntent.putExtra("cupidDeepLink", deepLink);
    try {
      // Sending the PendingIntent starts MainActivity with this deep link extra: FLAG_UPDATE_CURRENT
      // replaces the extras of an earlier PendingIntent for the same screen.
      PendingIntent.getActivity(mContext, 0, softIntent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).send();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Sends liveId and fakeCall to Dart's hangUpCall as a map; when there is no callback channel,
   * nothing is sent.
   */
  private void hangUp(String liveId, String fakeCall) {
    try {
      HashMap<String, String> param = new HashMap<>();
      param.put("liveId", liveId);
      param.put("fakeCall", fakeCall);
      if (notificationCallbackChannel != null) {
        notificationCallbackChannel.invokeMethod("hangUpCall", param);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Stops the looping call ring and any vibration, and dismisses only the call window; the message
   * player and the message window are left as they are.
   */
  private void closeFloatWindow() {
    try {
      if (mVibrator != null) {
        mVibrator.cancel();
      }
      if (mMediaPlayer != null) {
        mMediaPlayer.stop();
        mMediaPlayer.release();
        mMediaPlayer = null;
      }
      CallNotificationWindowManager.getInstance().dismissNotificationWindow();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private boolean isVideo(String liveType) {
    // Video is liveType "1" exactly; isAudio below matches "2".
    return !TextUtils.isEmpty(liveType) && "1".equals(liveType);
  }

  private boolean isAudio(String liveType) {
    return !TextUtils.isEmpty(liveType) && "2".equals(liveType);
  }

  /**
   * Request code 0 with FLAG_UPDATE_CURRENT means a later notification built on an equal intent
   * overwrites the deep link extra of an earlier one still shown, because extras do not count when
   * PendingIntents are matched.
   */
  public void sendCustomNotification(String icon, String title, String desc, int uid, String deepLink, Intent intent, String liveType) {
    if (mContext != null) {
      intent.putExtra("cupidDeepLink", deepLink);
      PendingIntent pendingIntent =
          PendingIntent.getActivity(
              mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      NotificationCompat.Builder builder =
          new NotificationCompat.Builder(mContext, notificationChannelId(liveType));
      // A null bitmap leaves the notification without a large icon.
      Bitmap bitmap = BitmapUtil.getLargeIcon(mContext, icon);
      if (bitmap != null) {
        builder.setLargeIcon(bitmap);
      }
        // DEFAULT_ALL asks for the default sound, vibration and lights, and auto-cancel removes
        // the notification when it is tapped.
        Notification notification =
         builder
              .setSmallIcon(R.mipmap.yx_ic_launcher)
              .setContentTitle(title)
              .setContentText(desc)
              .setTicker(title)
              .setAutoCancel(true)
              .setDefaults(Notification.DEFAULT_ALL)
              .setPriority(NotificationCompat.PRIORITY_MAX)
              .setContentIntent(pendingIntent)
              .setWhen(System.currentTimeMillis())
              .build();
      // Id examples: uid 0 posts under 1000 and replaces any earlier fallback notification; uid 42
      // posts under 42, so each sender keeps one notification.
      NotificationManagerCompat.from(mContext).notify(uid == 0 ? NOTIFICATION_ID : uid, notification);
    }
  }

  /**
   * Calls (liveType "1" or "2") and all other messages get separate channel ids, and each group
   * has a second id chosen by a device check in BuildProps.
   */
  private String notificationChannelId(String liveType) {
    if (isVideo(liveType) || isAudio(liveType)) {
      if (BuildProps.isXiaomi()) {
        return "107805";
      }
      return "LXVideoCall";
    }
    if (BuildProps.isXiaomi()) {
      return "107804";
    }
    return "LXMsgArrive";
  }

  private void report(boolean isCall, boolean isVoiceOn, boolean isVibrationOn) {
    // On ROMs matched by the RomUtils check running Oreo or later, sound and vibration need
    // overlay permission; on all other devices they always run.
    if (RomUtils.checkIsVivoRom() && RomUtils.isEqualOrOverOreo()) {
      if (FloatPermissionUtil.checkFloatPermission(mContext)) {
        _report(isCall, isVoiceOn, isVibrationOn);
      }
    } else {
      _report(isCall, isVoiceOn, isVibrationOn);
    }
  }

  private void _report(boolean isCall, boolean isVoiceOn, boolean isVibrationOn) {
    playSound(isCall, isVoiceOn);
    vibrate(isCall, isVibrationOn);
  }

  /**
   * A missing key gives "", but a key present with a null value returns null; callers go through
   * TextUtils.isEmpty or "1".equals, which accept both.
   */
  private String getParams(MethodCall call, String key) {
    if (call.hasArgument(key)) {
      return call.<String>argument(key);
    }
    return "";
  }

//私信通知响铃
  public synchronized void playSound(boolean isCall, boolean isVoiceOn) {
    if (isCall) {
      playLoopSound();
    } else {
      if (isVoiceOn) {
        playOneSound();
      }
    }
  }

  /**
   * Does nothing while a ring is already playing. Errors during setup are logged, not thrown.
   */
  private void playLoopSound() {
    try {
      if (mMediaPlayer == null) {
        mMediaPlayer = new MediaPlayer();
        AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(R.raw.yx_im_voice_video_phone);
        try {
          mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
          mMediaPlayer.prepare();
          afd.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
        mMediaPlayer.setVolume(1.0f, 1.0f);
        mMediaPlayer.setLooping(true);
        mMediaPlayer.start();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void playOneSound() {
    try {
      // Created and prepared once; later calls run start again on the same player.
      if (mOneSoundPlayer == null) {
        mOneSoundPlayer = new MediaPlayer();
        AssetFileDescriptor afd =  mContext.getResources().openRawResourceFd(R.raw.yx_im_receive_private_msg);
        try {
          mOneSoundPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
          mOneSoundPlayer.prepare();
          afd.close();
        } catch (IOException e) {
          e.printStackTrace();

        }
      }
      mOneSoundPlayer.setVolume(1f, 1f);
      mOneSoundPlayer.setLooping(false);
      mOneSoundPlayer.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  //私信通知是否震动
  public synchronized void vibrate(boolean isCall, boolean isVibrationOn) {
    try {
      if (mVibrator == null) {
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
      }

      // Devices without a vibrator skip vibration entirely.
      if (mVibrator.hasVibrator()) {
        // Android reads the pattern as alternating wait and buzz times in milliseconds, starting
        // with a wait: wait 900, buzz 600, wait 900, buzz 600. Calls pass repeat index 1 and keep
        // going until cancelled; messages pass -1 and play the pattern once.
        long[] pattern = {
            900, 600, 900, 600
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          // Vibration is tagged with alarm usage; below Lollipop the same pattern runs without
          // attributes.
          AudioAttributes audioAttributes = new AudioAttributes.Builder()
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .setUsage(AudioAttributes.USAGE_ALARM)
              .build();
          if (isCall) {
            mVibrator.vibrate(pattern, 1, audioAttributes);
          } else if (isVibrationOn) {
            mVibrator.vibrate(pattern, -1, audioAttributes);
          }
        } else {
          if (isCall) {
            mVibrator.vibrate(pattern, 1);
          } else {
            if (isVibrationOn) {
              mVibrator.vibrate(pattern, -1);
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * No-op defaults, so each window listener overrides only the callbacks it needs.
   */
  class DefaultCallListener implements CallListener{
    @Override
    public void onHangUp() {

    }

    @Override
    public void onAnswer() {

    }

    @Override
    public void onContentClick() {

    }

    @Override
    public void onDismissFloatPop() {

    }
  }

}
