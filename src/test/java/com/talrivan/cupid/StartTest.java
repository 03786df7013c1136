/*
 * Drives the app under CupidTestRunner and checks what the Dart side would see through the shared
 * Flutter engine's DartExecutor: the consent dialog on launch, clipboard access, push deep links,
 * startup trace events, and the common bridge's track filters and OAID handoff. Each test builds
 * activities with Robolectric, plays Dart by calling channels on the executor, and reads what
 * native code sent back from its received messages. The executor comes from the
 * FlutterEngineManager singleton, so engine state carries across the activities built within a
 * test.
 */
package com.talrivan.cupid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quavatro.ingkee.tracker.Trackers;
import com.talrivan.cupid.flutter.FlutterEngineManager;
import com.talrivan.cupid.push.PushLinkPlugin;
import com.talrivan.cupid.utils.HookFlutterClipBordUtil;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(CupidTestRunner.class)
public class StartTest {
    /**
     * Method channel that the common bridge handlers answer on.
     */
    private static final String BRIDGE = "com.talrivan.cupid/commonBridge";
    private DartExecutor dart;

    @Before
    public void setUp() {
        // Taken before each test from the singleton manager; every call and listen in a test goes
        // through this one executor.
        dart = FlutterEngineManager.getInstance().getFlutterEngine().getDartExecutor();
    }

    /**
     * Asks the platform channel for the clipboard as Dart would, with Clipboard.getData and the
     * text/plain format, and returns the text entry of the reply map; the test expects an empty
     * string while reading is locked.
     */
    private Object clipboardSeenByDart() {
        return ((Map<?, ?>) dart.call("flutter/platform", "Clipboard.getData", "text/plain").value).get("text");
    }

    @Test
    public void consentConfirmOpensTheMainScreenAndUnlocksTheClipboard() {
        // Locks clipboard reads first, so the later check shows that the consent click is what
        // unlocks them.
        HookFlutterClipBordUtil.setClipBordReadable(false);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(launcher).getNextStartedActivity());

        // MainActivity is set up directly so the engine has a screen while reads are still locked;
        // the clip set next must read back empty.
        Robolectric.buildActivity(MainActivity.class).setup();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "secret"));
        assertEquals("", clipboardSeenByDart());

        // Confirming must start MainActivity, finish the launcher and make the same clip readable
        // to Dart.
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        assertEquals("secret", clipboardSeenByDart());

        // A second launch shows no dialog and goes straight to MainActivity, so the confirmed
        // consent outlasts the first launcher.
        LauncherActivity again = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void threeCancelsAskTwiceThenClose() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View cancel = dialog.findViewById(R.id.btn_cancle);
        // The first cancel changes the button's label and shows text_repeat, the second changes
        // the label again, and only the third finishes the launcher and dismisses the dialog.
        cancel.performClick();
        assertEquals("再想想", ((TextView) cancel).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.text_repeat).getVisibility());
        cancel.performClick();
        assertEquals("不同意并退出", ((TextView) cancel).getText().toString());
        assertFalse(launcher.isFinishing());
        cancel.performClick();
        assertTrue(launcher.isFinishing());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aNotificationDeepLinkReachesDartAtStartAndWhileRunning() {
        // The link rides in the cupidDeepLink extra of the intent that opens MainActivity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("cupidDeepLink", "cupid://chat/1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // At launch Dart pulls the link and its tracker data by method calls; the tracker map's
        // from entry must read notification.
        assertEquals("cupid://chat/1", dart.call(PushLinkPlugin.METHOD_CHANNEL, "getPushLinkData", null).value);
        Map<?, ?> tracker = (Map<?, ?>) dart.call(PushLinkPlugin.METHOD_CHANNEL, "getPushTrackerData", null).value;
        assertEquals("notification", tracker.get("from"));

        // Dart subscribes to the event channel so that a link delivered later by newIntent is
        // pushed to it as an event.
        dart.listen(PushLinkPlugin.EVENT_CHANNEL, null);
        Intent next = new Intent(intent).putExtra("cupidDeepLink", "cupid://chat/2");
        main.newIntent(next);
        // Runs the main looper's queued work before the received messages are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        List<DartExecutor.Message> received = dart.received();
        // The newest message must be the event for chat/2, and the method call must now also
        // return chat/2 instead of the launch link.
        DartExecutor.Message last = received.get(received.size() - 1);
        assertEquals(PushLinkPlugin.EVENT_CHANNEL, last.channel);
        assertEquals("cupid://chat/2", last.value);
        assertEquals("cupid://chat/2", dart.call(PushLinkPlugin.METHOD_CHANNEL, "getPushLinkData", null).value);

        // An intent without the extra sends no event, since the count of received messages stays
        // the same, and clears both the link and the tracker data.
        main.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(received.size(), dart.received().size());
        assertNull(dart.call(PushLinkPlugin.METHOD_CHANNEL, "getPushLinkData", null).value);
        assertNull(dart.call(PushLinkPlugin.METHOD_CHANNEL, "getPushTrackerData", null).value);

        // A rotation neither replays the launch link nor loses the links that come after it.
        main.recreate();
        assertNull(dart.call(PushLinkPlugin.METHOD_CHANNEL, "getPushLinkData", null).value);
        // The recreated activity still takes new intents: chat/3 reaches the method call straight
        // away, without idling the looper.
        main.newIntent(new Intent(intent).putExtra("cupidDeepLink", "cupid://chat/3"));
        assertEquals("cupid://chat/3", dart.call(PushLinkPlugin.METHOD_CHANNEL, "getPushLinkData", null).value);
    }

    @Test
    public void traceEventsAfterAStart() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Each trace event comes back as a map with at least a name and a begin entry.
        List<?> events = (List<?>) dart.call("com.talrivan.cupid/trace_plugin", "dumpTraceEvent", null).value;
        List<Object> names = new java.util.ArrayList<>();
        for (Object event : events) {
            names.add(((Map<?, ?>) event).get("name"));
        }
        // The collected names are the failure message, so a missing event shows what was recorded
        // instead.
        assertTrue(names.toString(), names.contains("application") && names.contains("main"));
        // The reply is cast to long, so it must be a Long, and it must equal the begin of the
        // list's first entry.
        long first = (long) dart.call("com.talrivan.cupid/trace_plugin", "dumpFirstEventBeginTime", null).value;
        assertEquals(((Map<?, ?>) events.get(0)).get("begin"), first);
        // The engine ran Dart for the first main screen, so a second one is a hot start.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(true, dart.call("com.talrivan.cupid/trace_plugin", "dumpHotStartStatus", null).value);
    }

    @Test
    public void commonBridgeFiltersTracksAndHandsOnTheOaid() {
        // With only track_eid, the id is added to Trackers' filterMap; resending the same map with
        // track_enable set to 0 takes it out.
        Map<String, Object> args = new HashMap<>();
        args.put("track_eid", "eid_1");
        dart.call(BRIDGE, "setZTFilterTrack", args);
        assertTrue(Trackers.getInstance().filterMap.containsKey("eid_1"));
        args.put("track_enable", "0");
        dart.call(BRIDGE, "setZTFilterTrack", args);
        assertFalse(Trackers.getInstance().filterMap.containsKey("eid_1"));

        // An empty map adds moni_network to the filter; the value 0 under a key named like the
        // method empties the whole filterMap.
        dart.call(BRIDGE, "setZTSomeTrackEnable", new HashMap<>());
        assertTrue(Trackers.getInstance().filterMap.containsKey("moni_network"));
        dart.call(BRIDGE, "setZTSomeTrackEnable", java.util.Collections.singletonMap("setZTSomeTrackEnable", "0"));
        assertTrue(Trackers.getInstance().filterMap.isEmpty());

        // After Dart reports it is ready, native code sends the stored OAID back as an onGetOaidUm
        // message, which arrives only once the main looper idles.
        TrackerArgumentsManager.getInstance().setOaidUm("oaid-1");
        dart.call(BRIDGE, "noticeNativeReady", null);
        shadowOf(Looper.getMainLooper()).idle();
        List<DartExecutor.Message> received = dart.received();
        DartExecutor.Message last = received.get(received.size() - 1);
        assertEquals("onGetOaidUm", last.name);
        assertEquals("oaid-1", last.value);
        // A method the bridge does not know gets a not-implemented reply.
        assertTrue(dart.call(BRIDGE, "unknown", null).isNotImplemented());
    }
}
