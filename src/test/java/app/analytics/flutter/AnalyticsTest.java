/*
 * Drives the analytics channel through the shared engine's Dart executor and checks what reaches a
 * local mock upload server. Each test points the "cupid.server" property at that server before
 * calling the channel. It then reads the uploaded batches back from the server, one request per
 * expected batch. The tests cover two things. A batch that gets a 500 answer is sent again ahead
 * of later events, and events whose id matches a filter set over the common bridge never leave the
 * device. tearDown resets the property, the tracker filters and the server, so no test sees
 * another's state.
 */
package app.analytics.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavatro.ingkee.tracker.Trackers;
import com.talrivan.cupid.CupidTestRunner;
import com.talrivan.cupid.flutter.FlutterEngineManager;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(CupidTestRunner.class)
public class AnalyticsTest {
    private static final String CHANNEL = "inke_data_analytics";
    private final MockWebServer server = new MockWebServer();
    /**
     * The engine comes from the FlutterEngineManager singleton, so every test in the class talks
     * to the same executor and the same registered channels.
     */
    private final DartExecutor dart = FlutterEngineManager.getInstance().getFlutterEngine().getDartExecutor();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and binding to loopback keeps the uploads on
        // this machine.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("cupid.server", server.url("/").toString().replaceAll("/$", ""));
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("cupid.server");
        // The filter map is a field of a singleton, so a filter left here would silently drop
        // events in the next test.
        Trackers.getInstance().filterMap.clear();
        server.shutdown();
    }

    /**
     * Every event uses the same type, a nested info map with room 7 and realTime set to true; only
     * the eid differs, which is what the assertions tell apart.
     */
    private static Map<String, Object> event(String eid) {
        Map<String, Object> event = new HashMap<>();
        event.put("md_eid", eid);
        event.put("md_etype", "click");
        event.put("md_einfo", Collections.singletonMap("room", 7));
        event.put("realTime", true);
        return event;
    }

    /**
     * takeRequest gives null after 10 seconds with no upload, so a batch that never comes fails
     * the test at the path check rather than hanging.
     */
    private JSONArray batch() throws Exception {
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/track/upload", request.getPath());
        return new JSONObject(request.getBody().readUtf8()).getJSONArray("data");
    }

    @Test
    public void trackReachesTheUploaderAndAFailedBatchGoesAgain() throws Exception {
        // Only one answer is queued at a time, so the 500 is given to the first upload and the
        // later success to the retry.
        server.enqueue(new MockResponse().setResponseCode(500));
        // The channel replies success before the upload's outcome is known, so the reply says
        // nothing about the server's 500.
        assertTrue(dart.call(CHANNEL, "track", event("e1")).isSuccess());
        JSONArray first = batch();
        assertEquals(1, first.length());
        JSONObject sent = first.getJSONObject(0);
        assertEquals("e1", sent.getString("md_eid"));
        assertEquals("click", sent.getString("md_etype"));
        assertEquals(7, sent.getJSONObject("md_einfo").getInt("room"));

        // The failed answer is handled on OkHttp's thread; give it time to put the batch back.
        Thread.sleep(1000);
        server.enqueue(new MockResponse().setBody("{\"dm_error\":0}"));
        dart.call(CHANNEL, "track", event("e2"));
        JSONArray second = batch();
        // Two entries with e1 first show that the failed batch was put back in front of the new
        // event, not dropped and not appended after it.
        assertEquals(2, second.length());
        assertEquals("e1", second.getJSONObject(0).getString("md_eid"));
        assertEquals("e2", second.getJSONObject(1).getString("md_eid"));
    }

    @Test
    public void filteredEventsNonMapsAndPlatformVersion() throws Exception {
        Map<String, Object> filter = new HashMap<>();
        filter.put("track_eid", "hidden");
        // The filter goes through the common bridge channel, not the analytics one, so the test
        // also covers how the two plugins share tracker state.
        dart.call("com.talrivan.cupid/commonBridge", "setZTFilterTrack", filter);
        // One answer is enough because the hidden event must never produce an upload of its own.
        server.enqueue(new MockResponse().setBody("{\"dm_error\":0}"));
        dart.call(CHANNEL, "track", event("hidden"));
        dart.call(CHANNEL, "track", event("shown"));
        String sent = batch().toString();
        // The batch text is the failure message, so a broken filter shows what was actually sent.
        assertTrue(sent, sent.contains("\"shown\"") && !sent.contains("\"hidden\""));

        // A non-map argument gets an error reply whose code is that fixed message text, not a
        // generic code.
        assertEquals("埋点参数必须为Map类型", dart.call(CHANNEL, "track", "not a map").code);
        assertTrue(((String) dart.call(CHANNEL, "getPlatformVersion", null).value).startsWith("Android "));
    }
}
