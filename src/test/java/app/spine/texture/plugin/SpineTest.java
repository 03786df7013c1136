/*
 * Tests the texture-animation channel on the shared engine: creating textures, playing from three
 * kinds of source, and stopping and releasing. Play answers at once; the completion is posted to
 * the main looper, so the test idles the looper and then reads the last message Dart received. A
 * recreated main screen must become the plugin's activity before textures are made. After release,
 * the id answers "not found" to both stop and release.
 */
package app.spine.texture.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talrivan.cupid.CupidTestRunner;
import com.talrivan.cupid.MainActivity;
import com.talrivan.cupid.flutter.FlutterEngineManager;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(CupidTestRunner.class)
public class SpineTest {
    private static final String CHANNEL = "spine.texture";
    private final DartExecutor dart = FlutterEngineManager.getInstance().getFlutterEngine().getDartExecutor();

    /**
     * The create reply is a map whose "id" comes back as a Long, narrowed here to int for reuse in
     * argument maps.
     */
    private int create() {
        return ((Long) ((Map<?, ?>) dart.call(CHANNEL, "create", null).value).get("id")).intValue();
    }

    /**
     * A null key gives a map holding only the id, which is what stop and release take.
     */
    private static Map<String, Object> args(int id, String key, String value) {
        Map<String, Object> args = new HashMap<>();
        args.put("id", id);
        if (key != null) {
            args.put(key, value);
        }
        return args;
    }

    @Test
    public void playedAnimationsCompleteToDartAndUnknownIdsAreNotFound() {
        // After a rotation textures are made for the new screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        SpineTexturePlugin plugin = (SpineTexturePlugin) FlutterEngineManager.getInstance().getFlutterEngine()
                .getPlugins().get(SpineTexturePlugin.class);
        assertSame(activity, plugin.activityBinding.getActivity());
        int first = create();
        int id = create();
        // The earlier texture is no longer found once the second one is created.
        assertEquals("not found", dart.call(CHANNEL, "play", args(first, "url", "https://cdn/a.json")).message);

        // Each pair is a source key and its value: a remote url, a file path and an asset name.
        for (String[] source : new String[][]{{"url", "https://cdn/a.json"}, {"path", "/data/b.json"}, {"asset", "c.json"}}) {
            assertEquals("", dart.call(CHANNEL, "play", args(id, source[0], source[1])).value);
            // Idling runs the completion callback posted to the main looper, so the message below
            // exists.
            shadowOf(Looper.getMainLooper()).idle();
            List<DartExecutor.Message> received = dart.received();
            DartExecutor.Message done = received.get(received.size() - 1);
            assertEquals("animationDidComplete", done.name);
            Map<String, Object> expected = new HashMap<>();
            expected.put("path", source[1]);
            // The id comes back as a long, so the expected map must hold a long to compare equal.
            expected.put("id", (long) id);
            assertEquals(expected, done.value);
        }
        assertEquals("", dart.call(CHANNEL, "stop", args(id, null, null)).value);
        assertEquals("", dart.call(CHANNEL, "release", args(id, null, null)).value);
        assertEquals("not found", dart.call(CHANNEL, "stop", args(id, null, null)).message);
        assertEquals("not found", dart.call(CHANNEL, "release", args(id, null, null)).message);
    }
}
