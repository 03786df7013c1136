/*
 * Exercises the face-verification channel on the shared engine: identity-number checking and the
 * start of the cloud face service. Replies can finish later than the call, so the answer helper
 * waits on each one before reading its value. The service test recreates the main screen first and
 * then asks three times with the same argument map. A full set gives a licence refusal, an empty
 * sign gives a parameter error, and no mode gives an error reply instead of an outcome map.
 */
package app.faceverify.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrivan.cupid.CupidTestRunner;
import com.talrivan.cupid.MainActivity;
import com.talrivan.cupid.TestWait;
import com.talrivan.cupid.flutter.FlutterEngineManager;
import com.webank.faceverify.WbFaceVerifySdk;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(CupidTestRunner.class)
public class FaceVerifyTest {
    private static final String CHANNEL = "talrivan_faceverify";
    private final DartExecutor dart = FlutterEngineManager.getInstance().getFlutterEngine().getDartExecutor();

    /**
     * Polls until the reply is done and returns its value, which is null for an error reply.
     */
    private Object answer(String method, Object args) {
        DartExecutor.Reply reply = dart.call(CHANNEL, method, args);
        TestWait.until(reply::isDone);
        return reply.value;
    }

    @Test
    public void verifyIdChecksLengthDigitsAndTheCheckCharacter() {
        // Eighteen characters ending in the check character X pass.
        assertEquals(true, answer("verifyId", Collections.singletonMap("id", "11010519491231002X")));
        // The same seventeen digits with a different final character fail, so the last character
        // is really checked.
        assertEquals(false, answer("verifyId", Collections.singletonMap("id", "110105194912310021")));
        // Sixteen characters fail on length alone.
        assertEquals(false, answer("verifyId", Collections.singletonMap("id", "1101051949123100")));
        // With no "id" key the answer is still false, not an error reply.
        assertEquals(false, answer("verifyId", Collections.emptyMap()));
    }

    @Test
    public void openCloudFaceServiceAnswersTheLicenceRefusalAndAMissingModeAnError() {
        // After a rotation the service starts from the new screen.
        Robolectric.buildActivity(MainActivity.class).setup().recreate();
        // Each key gets its own name plus "-1", for example "sign-1", so every required field is
        // present and not empty.
        Map<String, Object> args = new HashMap<>();
        for (String key : new String[]{"faceId", "userName", "idType", "idNo", "orderNo", "appId", "version", "nonce",
                "userId", "sign", "keyLicence", "compareType"}) {
            args.put(key, key + "-1");
        }
        // Mode is an int, unlike the string fields, matching what the channel expects.
        args.put("mode", 1);
        Map<?, ?> outcome = (Map<?, ?>) answer("openCloudFaceService", args);
        assertEquals(false, outcome.get("success"));
        assertEquals(WbFaceVerifySdk.CODE_LICENCE_REFUSED, outcome.get("code"));
        assertTrue(((String) outcome.get("msg")).contains("keyLicence"));

        // With sign empty the answer becomes a parameter error naming sign instead of the licence
        // refusal, so the parameter check runs first.
        args.put("sign", "");
        outcome = (Map<?, ?>) answer("openCloudFaceService", args);
        assertEquals(false, outcome.get("success"));
        assertEquals(WbFaceVerifySdk.CODE_PARAM_ERROR, outcome.get("code"));
        assertTrue(((String) outcome.get("msg")).contains("sign"));

        args.remove("mode");
        // The reply is read without waiting, so a missing mode must be answered at once with an
        // error code of "error".
        DartExecutor.Reply noMode = dart.call(CHANNEL, "openCloudFaceService", args);
        assertEquals("error", noMode.code);
    }
}
