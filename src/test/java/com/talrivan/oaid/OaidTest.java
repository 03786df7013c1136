/*
 * Checks the device-id plugin when no certificate is available. fetchDeviceIds must answer 1008616
 * at once. After the main looper runs, nothing may have arrived on the event channel, and no
 * onGetOaidUm call may have reached Dart.
 */
package com.talrivan.oaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talrivan.cupid.CupidTestRunner;
import com.talrivan.cupid.flutter.FlutterEngineManager;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(CupidTestRunner.class)
public class OaidTest {
    private static final String CHANNEL = "com.talrivan/oaid_plugin";
    private static final String EVENTS = "com.talrivan/oaid_event";
    private final DartExecutor dart = FlutterEngineManager.getInstance().getFlutterEngine().getDartExecutor();

    private List<Object> events() {
        return dart.received().stream().filter(m -> m.channel.equals(EVENTS)).map(m -> m.value).collect(Collectors.toList());
    }

    @Test
    public void withoutACertificateFetchDeviceIdsAnswersTheCertErrorAndNoIds() {
        dart.listen(EVENTS, null);
        assertEquals(1008616, dart.call(CHANNEL, "fetchDeviceIds", null).value);
        // Idling the main looper runs the callbacks posted so far, so an id that would be
        // delivered later shows up before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events().isEmpty());
        assertTrue(dart.received().stream().noneMatch(m -> "onGetOaidUm".equals(m.name)));
    }
}
