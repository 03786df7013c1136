package com.talrivan.oaid;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import com.talrivan.cupid.CupidTestRunner;
import com.talrivan.cupid.TestWait;
import com.talrivan.cupid.flutter.FlutterEngineManager;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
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
    public void fetchDeviceIdsAnswersTheInitCodeThenTheCache() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // Once the start-up fetch has been answered, forget its ids, as in a process where it
        // has not been answered yet.
        TestWait.until(() -> dart.received().stream().anyMatch(m -> "onGetOaidUm".equals(m.name)));
        LXIdentifierImpl.getInstance().getData().clear();
        dart.listen(EVENTS, null);
        assertEquals(1008614, dart.call(CHANNEL, "fetchDeviceIds", null).value);
        TestWait.until(() -> events().size() == 1);
        Map<?, ?> ids = (Map<?, ?>) events().get(0);
        assertEquals("a1b2c3", ids.get("oaid"));
        assertEquals(36, ((String) ids.get("vaid")).length());
        assertEquals(36, ((String) ids.get("aaid")).length());

        assertEquals(10086, dart.call(CHANNEL, "fetchDeviceIds", null).value);
        assertEquals(2, events().size());
        assertEquals(ids, events().get(1));
    }

    @Test
    public void afterStartGetOaidUmAnswersTheOaidAndDartHasHeardIt() {
        String oaid = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        TestWait.until(() -> dart.received().stream().anyMatch(m -> "onGetOaidUm".equals(m.name)));
        assertEquals(oaid == null ? "" : oaid, dart.call("com.talrivan.cupid/commonBridge", "getOaidUm", null).value);
    }
}
