/*
 * Drives the account and common method channels through the engine's Dart executor and checks what
 * the plugins leave behind. Each test sends a method call by channel name, method name and
 * argument map, then checks the reply or the state that follows: the uid read back through
 * UserInfoPlugin, the test-environment flag that CupidConfig.init picks up, the Chinese-character
 * check, and the dialer intent. Every test shares the one engine from
 * FlutterEngineManager.getInstance().
 */
package io.flutter.plugins;

import com.talrivan.cupid.CupidTestRunner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.talrivan.cupid.CupidConfig;
import com.talrivan.cupid.MainActivity;
import com.talrivan.cupid.flutter.FlutterEngineManager;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(CupidTestRunner.class)
public class AccountAndCommonTest {
    private static final String ACCOUNT = "com.talrivan.cupid/account";
    private final Application app = RuntimeEnvironment.getApplication();

    private final DartExecutor dart = FlutterEngineManager.getInstance().getFlutterEngine().getDartExecutor();

    @Test
    public void setUidPersistsAndIsTestEnvFeedsCupidConfig() {
        assertTrue(dart.call(ACCOUNT, "setUid", Collections.singletonMap("uid", "1001")).isSuccess());
        // The uid is set to empty directly, yet the next assertion expects getUid(app) to still
        // give "1001", the value sent over the channel.
        UserInfoPlugin.setUid("");
        assertEquals("1001", UserInfoPlugin.getUid(app));

        dart.call(ACCOUNT, "isTestEnv", Collections.singletonMap("isTestEnv", false));
        // The global switch is on, but the test expects isTestEnv() false after init because the
        // channel last stored false. The stored choice is only taken up when init runs, which is
        // why init is called again after sending true.
        CupidConfig.globalUseTestEnv = true;
        CupidConfig.init(app);
        assertFalse(CupidConfig.isTestEnv());
        dart.call(ACCOUNT, "isTestEnv", Collections.singletonMap("isTestEnv", true));
        CupidConfig.init(app);
        assertTrue(CupidConfig.isTestEnv());
        // Turning the switch off gives false without another init, so isTestEnv() is expected to
        // check the switch on every call; resetting it also leaves the static off for other tests.
        CupidConfig.globalUseTestEnv = false;
        assertFalse(CupidConfig.isTestEnv());
    }

    @Test
    public void checkIsChineseCharacter() {
        // Mixed text ("月下a") and empty text both give false, so the test expects at least one
        // character and every character to be Chinese.
        assertEquals(true, dart.call(ACCOUNT, "checkIsChineseCharacter", Collections.singletonMap("content", "月下交友")).value);
        assertEquals(false, dart.call(ACCOUNT, "checkIsChineseCharacter", Collections.singletonMap("content", "月下a")).value);
        assertEquals(false, dart.call(ACCOUNT, "checkIsChineseCharacter", Collections.singletonMap("content", "")).value);
    }

    @Test
    public void callPhoneOpensTheDialerOnlyForANumber() {
        // The dialer intent is read from this activity's shadow, so the activity is created and
        // set up before any callPhone call.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // An empty number starts nothing; only a non-empty one opens ACTION_DIAL with a "tel:"
        // URI.
        dart.call("com.talrivan.cupid/common", "callPhone", Collections.singletonMap("phoneNumber", ""));
        assertNull(shadowOf(activity).getNextStartedActivity());
        dart.call("com.talrivan.cupid/common", "callPhone", Collections.singletonMap("phoneNumber", "10086"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        // Unknown methods answer not-implemented, even with null arguments.
        assertTrue(dart.call("com.talrivan.cupid/common", "other", null).isNotImplemented());
    }
}
