/*
 * Checks the beauty channel against the video filter that the preview creates: stored values, the
 * commands sent to the filter and sticker loading. Before each test the preview is started through
 * the Zego channel and the filter is taken from the beauty manager's factory. Each setter updates
 * one value in the manager's beauty or reshape arrays and sends a command whose JSON carries its
 * key. Values set while no preview runs are replayed to every new filter when the preview starts.
 * Stopping the preview leaves the factory without a filter.
 */
package com.talrivan.beauty.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrivan.cupid.CupidTestRunner;
import com.talrivan.cupid.flutter.FlutterEngineManager;
import com.talrivan.ktv.mediaplayer.LXVideoCaptureFactory;
import com.zego.zegoliveroomplugin.ZegoLiveRoomPlugin;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(CupidTestRunner.class)
public class BeautyTest {
    private static final String CHANNEL = "com.talrivan.cupid/beauty";
    /**
     * SETTERS and KEYS run in parallel: setter i writes JSON key i and lands at index i of all().
     */
    private static final String[] SETTERS = {"setBeautyBase", "setBeautySmooth", "setBeautyWhite", "setBeautyPink",
            "setBeautyRedden", "setReshapeFaceThin", "setReshapeEyeEnlarge", "setReshapeForeHead", "setReshapeNoseThin",
            "setReshapeMouth", "setReshapeFaceLittle", "setReshapeChin", "setReshapeFaceNarrow", "setReshapeCheek",
            "setReshapeJaw"};
    private static final String[] KEYS = {"beauty_filter", "beauty_smooth", "beauty_white", "beauty_pink", "beauty_redden",
            "reshape_facethin", "reshape_eyeenlarge", "reshape_forehead", "reshape_nosethin", "reshape_mouth",
            "reshape_facelittle", "reshape_chin", "reshape_facenarrow", "reshape_cheek", "reshape_jaw"};
    private final DartExecutor dart = FlutterEngineManager.getInstance().getFlutterEngine().getDartExecutor();
    private VideoFilterGLTex2D filter;

    @Before
    public void startPreview() {
        assertEquals(true, dart.call(ZegoLiveRoomPlugin.CHANNEL, "startPreview", null).value);
        filter = BeautyManager.getInstance().mVideoFilterFactory.getFilter();
    }

    /**
     * Commands are appended, so the newest is the last element.
     */
    private VideoFilterGLTex2D.Command last() {
        List<VideoFilterGLTex2D.Command> commands = filter.getCommands();
        return commands.get(commands.size() - 1);
    }

    /**
     * Flattens both arrays into the setters' fifteen-slot order: the first five slots come from
     * the beauty array and slots 5 to 14 from the ten reshape values.
     */
    private static float[] all() {
        BeautyManager manager = BeautyManager.getInstance();
        float[] beauty = manager.getFaceBeautyParamArray();
        float[] reshape = manager.getFaceReshapeParamArray();
        // Back to the setters' order: the beauty array has redden before pink.
        float[] values = {beauty[0], beauty[1], beauty[2], beauty[4], beauty[3], 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        System.arraycopy(reshape, 0, values, 5, 10);
        return values;
    }

    @Test
    public void eachSetterStoresItsValueAndSendsItsKey() throws Exception {
        for (int i = 0; i < SETTERS.length; i++) {
            // Each setter gets its own value, 0.01 for the first and 0.15 for the fifteenth, so a
            // value landing in the wrong slot is caught.
            double value = 0.01 * (i + 1);
            assertTrue(dart.call(CHANNEL, SETTERS[i], Collections.singletonMap("value", value)).isSuccess());
            // The value is stored as a float, so it is compared with the float cast exactly.
            assertEquals((float) value, all()[i], 0f);
            VideoFilterGLTex2D.Command command = last();
            // Every setter sends command code 4003.
            assertEquals(4003, command.code);
            JSONObject json = new JSONObject(command.json);
            assertEquals(value, json.getDouble(KEYS[i]), 1e-6);
            String resources = VideoFilterGLTex2D.getResourcePath(org.robolectric.RuntimeEnvironment.getApplication());
            assertEquals(resources, json.getString("resource_path"));
            assertEquals(resources, json.getString("temp_path"));
            assertTrue(json.getString("white_path").endsWith("face_white.png"));
        }
        // A call without a "value" key answers an error reply with code "error".
        assertEquals("error", dart.call(CHANNEL, "setBeautyBase", new HashMap<>()).code);
    }

    @Test
    public void valuesSetBeforeThePreviewReachTheFilterAtEachStart() throws Exception {
        dart.call(ZegoLiveRoomPlugin.CHANNEL, "stopPreview", null);
        dart.call(CHANNEL, "setBeautyBase", Collections.singletonMap("value", 0.25));
        dart.call(CHANNEL, "setReshapeJaw", Collections.singletonMap("value", 0.375));
        // Two starts show the stored values are replayed every time the preview starts, not only
        // the first time.
        for (int start = 0; start < 2; start++) {
            startPreview();
            List<VideoFilterGLTex2D.Command> commands = filter.getCommands();
            // A new filter gets all fifteen values, in setter order: the base value first and the
            // jaw value last.
            assertEquals(15, commands.size());
            // 0.25 and 0.375 are exact in binary, so a zero tolerance holds after the float round
            // trip.
            assertEquals(0.25, new JSONObject(commands.get(0).json).getDouble("beauty_filter"), 0);
            assertEquals(0.375, new JSONObject(commands.get(14).json).getDouble("reshape_jaw"), 0);
            dart.call(ZegoLiveRoomPlugin.CHANNEL, "stopPreview", null);
        }
    }

    @Test
    public void fullParamsResetAndReshapeSwitch() throws Exception {
        String[] names = {"base", "smooth", "white", "pink", "redden", "faceThin", "eyeEnlarge", "foreHead", "noseThin",
                "mouth", "faceLittle", "chin", "faceNarrow", "cheek", "jaw"};
        Map<String, Object> params = new HashMap<>();
        float[] expected = new float[15];
        for (int i = 0; i < names.length; i++) {
            // Value i is 0.1 + i/100, from 0.1 for base to 0.24 for jaw.
            params.put(names[i], 0.1 + i / 100.0);
            expected[i] = (float) (0.1 + i / 100.0);
        }
        int before = filter.getCommands().size();
        dart.call(CHANNEL, "setFullBeautyParams", Collections.singletonMap("beautyParams", params));
        // One call produces one command per parameter, fifteen in all.
        assertEquals(before + 15, filter.getCommands().size());
        assertArrayEquals(expected, all(), 0f);

        dart.call(CHANNEL, "resetBeautyParams", null);
        float[] defaults = new float[15];
        // After a reset every value is 0 except mouth (index 9) and chin (index 11), which go back
        // to 0.5.
        defaults[9] = 0.5f;
        defaults[11] = 0.5f;
        assertArrayEquals(defaults, all(), 0f);
        // The reset sends fifteen commands in setter order, so mouth at index 9 is sixth from the
        // end: size minus 15 plus 9.
        assertEquals(0.5, new JSONObject(filter.getCommands().get(filter.getCommands().size() - 6).json).getDouble("reshape_mouth"), 0);

        assertTrue(dart.call(CHANNEL, "setFaceReshapeEnable", Collections.singletonMap("enable", false)).isSuccess());
        // The switch shows both in the command's flag and as 0 under "reshape_enable" in its JSON.
        assertFalse(last().enable);
        assertEquals(0, new JSONObject(last().json).getInt("reshape_enable"));
    }

    @Test
    public void stickersAreSentThenResentOnceAndTheKtvCaptureIsTheEnginesOwn() {
        assertEquals("/s/a.zip", dart.call(CHANNEL, "loadSticker", Collections.singletonMap("stickerZipPath", "/s/a.zip")).value);
        // Stickers use command code 5003, and the reply value is the zip path.
        assertEquals(5003, last().code);
        // JSONObject writes each slash in the path as an escaped slash.
        assertEquals("{\"path\":\"\\/s\\/a.zip\"}", last().json);
        // The first empty path resends the last sticker; only a second empty path sends empty
        // JSON.
        dart.call(CHANNEL, "loadSticker", Collections.singletonMap("stickerZipPath", ""));
        assertEquals("{\"path\":\"\\/s\\/a.zip\"}", last().json);
        dart.call(CHANNEL, "loadSticker", Collections.singletonMap("stickerZipPath", ""));
        assertEquals("", last().json);

        // The engine's external capture factory is the KTV one, and its device is capturing while
        // the preview runs.
        assertTrue(ZegoLiveRoomPlugin.getExternalVideoCaptureFactory() instanceof LXVideoCaptureFactory);
        assertTrue(ZegoLiveRoomPlugin.getCaptureDevice().isCapturing());
        dart.call(ZegoLiveRoomPlugin.CHANNEL, "stopPreview", null);
        assertEquals(null, BeautyManager.getInstance().mVideoFilterFactory.getFilter());
    }
}
