/*
 * Exercises the notification method channel under Robolectric: each call posts a system
 * notification and, while overlays are allowed, a floating window for a message or a call. send()
 * builds one fixed argument map, calls sendNotificationWithMain and idles the main looper, so work
 * the plugin posts there has run before any assertion. window() looks for a floating view that is
 * still attached, which is how tests see a window shown or gone. setUp grants overlays and gives
 * media a playable length; tearDown closes both window kinds after every test. Clicks on call
 * buttons are checked through the messages Dart received and the activities started.
 */
package io.flutter.plugins;

import com.talrivan.cupid.CupidTestRunner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.bumptech.glide.Glide;
import com.talrivan.cupid.MainActivity;
import com.talrivan.cupid.R;
import com.talrivan.cupid.flutter.FlutterEngineManager;
import com.talrivan.cupid.push.ForegroundService;
import com.talrivan.cupid.push.floatwindow.NormalNotificationWindowManager;
import com.talrivan.cupid.push.widget.FloatCallView;
import com.talrivan.cupid.push.widget.FloatNotificationView;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(CupidTestRunner.class)
public class NotificationTest {
    private static final String CHANNEL = "com.talrivan.cupid/notification";
    private final Application app = RuntimeEnvironment.getApplication();
    private DartExecutor dart;
    private NotificationPlugin plugin;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // Every data source reports a 1000 ms length with no preparation delay; without media info
        // Robolectric's player rejects the source, and the ringtone could not start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Overlays start allowed so windows appear; tests turn this off to check that
        // notifications still post without a window.
        ShadowSettings.setCanDrawOverlays(true);
        FlutterEngine engine = FlutterEngineManager.getInstance().getFlutterEngine();
        dart = engine.getDartExecutor();
        // The plugin is taken from the engine's registry so tests can inspect its mMediaPlayer.
        plugin = (NotificationPlugin) engine.getPlugins().get(NotificationPlugin.class);
        // No screen is open: notifications arrive while the app runs in the background.
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        // Closes the call window and the message window, including any that a failed assertion
        // left open.
        dart.call(CHANNEL, "cancelSuspensionWindow", null);
        NormalNotificationWindowManager.getInstance().dismissNotificationWindow();
    }

    private DartExecutor.Reply send(String uid, String liveType) {
        Map<String, Object> args = new HashMap<>();
        args.put("title", "小月");
        args.put("desc", "你好");
        args.put("uid", uid);
        args.put("deeplink", "cupid://chat/" + uid);
        args.put("liveId", "live9");
        args.put("fakeCall", "0");
        args.put("voiceOn", "1");
        // A liveType makes the notification a call ("1" shows the video answer button, "2" the
        // voice one), with the launcher image as the caller's icon; without it the notification is
        // a message.
        if (liveType != null) {
            args.put("liveType", liveType);
            args.put("icon", new java.io.File("src/main/res/mipmap/yx_ic_launcher.png").getAbsolutePath());
        }
        DartExecutor.Reply reply = dart.call(CHANNEL, "sendNotificationWithMain", args);
        // Runs what the plugin posted to the main looper, such as showing or updating a window.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /**
     * Returns the first attached view of the type across all windows, or null, so a detached view
     * counts as closed.
     */
    private static <T extends View> T window(Class<T> type) {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (type.isInstance(view) && view.isAttachedToWindow()) {
                return type.cast(view);
            }
        }
        return null;
    }

    @Test
    public void messagePostsOnTheMessageChannelAndShowsAWindowThatGoesAfterFiveSeconds() {
        assertTrue(send("7", null).isSuccess());
        // Uid "7" is posted as notification id 7 on the message channel "LXMsgArrive".
        Notification notification = shadowOf(notifications).getNotification(7);
        assertEquals("LXMsgArrive", notification.getChannelId());
        // Tapping opens MainActivity with the deeplink in the "cupidDeepLink" extra.
        Intent content = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("cupid://chat/7", content.getStringExtra("cupidDeepLink"));
        assertEquals(MainActivity.class.getName(), content.getComponent().getClassName());

        assertNotNull(window(FloatNotificationView.class));
        // After five seconds of main-looper time the message window has closed itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(window(FloatNotificationView.class));
    }

    @Test
    public void callPostsOnTheCallChannelRingsAndHangUpReachesDart() {
        assertTrue(send("8", "1").isSuccess());
        // A call (liveType "1") posts on "LXVideoCall" and shows the video answer button and the
        // caller's icon, with the voice button hidden.
        assertEquals("LXVideoCall", shadowOf(notifications).getNotification(8).getChannelId());
        FloatCallView video = window(FloatCallView.class);
        assertEquals(View.VISIBLE, video.findViewById(R.id.iv_video_answer_phone).getVisibility());
        assertEquals(View.GONE, video.findViewById(R.id.iv_voice_answer_phone).getVisibility());
        assertEquals(View.VISIBLE, video.findViewById(R.id.img_user_icon).getVisibility());
        // The ringtone loops and the device vibrates until the call is answered or hung up.
        assertTrue(plugin.mMediaPlayer.isLooping());
        assertTrue(plugin.mMediaPlayer.isPlaying());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        // A second call for uid 8 with liveType "2" updates the same call window to show the voice
        // answer button.
        send("8", "2");
        assertEquals(View.VISIBLE, window(FloatCallView.class).findViewById(R.id.iv_voice_answer_phone).getVisibility());

        // Hanging up sends one message to Dart; it is the last one received, hence the read from
        // the end of the list.
        window(FloatCallView.class).findViewById(R.id.iv_hang_up_phone).performClick();
        List<DartExecutor.Message> received = dart.received();
        DartExecutor.Message hangUp = received.get(received.size() - 1);
        assertEquals("com.talrivan.cupid/notification_callback", hangUp.channel);
        assertEquals("hangUpCall", hangUp.name);
        Map<String, String> expected = new HashMap<>();
        expected.put("liveId", "live9");
        expected.put("fakeCall", "0");
        // Only liveId and fakeCall are sent back with hangUpCall.
        assertEquals(expected, hangUp.value);
        assertNull(window(FloatCallView.class));
        // The player is released and dropped once the call window closes.
        assertNull(plugin.mMediaPlayer);

        // The call card's icon options stay its own; answering opens the call's link even after a
        // notification for another chat has been posted.
        send("8", "1");
        // A fresh request through Glide.with(app) has no error drawable, so the call card's
        // options did not change Glide's shared defaults.
        assertEquals(0, Glide.with(app).load("x").getErrorId());
        // With overlays off, the message for chat 7 posts its notification but no window, so the
        // call window for 8 stays shown.
        ShadowSettings.setCanDrawOverlays(false);
        send("7", null);
        // Clears earlier starts so the next started activity is the one that answering opens.
        shadowOf(app).clearNextStartedActivities();
        window(FloatCallView.class).findViewById(R.id.iv_video_answer_phone).performClick();
        // Answering opens chat 8's link, not that of the message posted later.
        assertEquals("cupid://chat/8", shadowOf(app).getNextStartedActivity().getStringExtra("cupidDeepLink"));
        assertNull(window(FloatCallView.class));
    }

    @Test
    public void cancelBadUidAndNoOverlayPermission() {
        send("", null);
        send("9", null);
        // cancelNotification clears only the NOTIFICATION_ID slot; the notification for uid 9
        // stays until cancelAllNotification.
        assertTrue(dart.call(CHANNEL, "cancelNotification", null).isSuccess());
        assertNull(shadowOf(notifications).getNotification(NotificationPlugin.NOTIFICATION_ID));
        assertNotNull(shadowOf(notifications).getNotification(9));
        assertTrue(dart.call(CHANNEL, "cancelAllNotification", null).isSuccess());
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(dart.call(CHANNEL, "other", null).isNotImplemented());

        // A uid that is not a number is refused with reply code "-1".
        DartExecutor.Reply bad = send("abc", null);
        assertEquals("-1", bad.code);

        NormalNotificationWindowManager.getInstance().dismissNotificationWindow();
        // Without overlay permission the call still succeeds and posts, but neither window
        // appears.
        ShadowSettings.setCanDrawOverlays(false);
        assertTrue(send("10", "1").isSuccess());
        assertNull(window(FloatCallView.class));
        assertNull(window(FloatNotificationView.class));
    }

    @Test
    public void foregroundServiceStartsAndStopsWithItsNotification() {
        assertTrue(dart.call(CHANNEL, "launchForegroundService", null).isSuccess());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
        // The service is built from the started intent and given one start command, which puts it
        // in the foreground with its notification.
        ForegroundService service = Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1).get();
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("运行中，可收到文字及视频通话！", foreground.extras.getString(Notification.EXTRA_TEXT));

        // Robolectric records the stop but does not run the service's lifecycle, so onDestroy is
        // called by hand before checking that it left the foreground and removed its notification.
        assertTrue(dart.call(CHANNEL, "stopForegroundService", null).isSuccess());
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.onDestroy();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }
}
