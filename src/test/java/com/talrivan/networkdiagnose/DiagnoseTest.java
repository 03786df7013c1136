/*
 * Runs the network diagnosis plugin end to end over its method channel and its event channel. The
 * test subscribes to the event channel, starts an analysis with a small config and waits for the
 * method reply. It then checks that the streamed events, joined in order and followed by the
 * closing duration line, equal the full report the call answers. A config missing a required key
 * must answer an error code instead.
 */
package com.talrivan.networkdiagnose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrivan.cupid.CupidTestRunner;
import com.talrivan.cupid.TestWait;
import com.talrivan.cupid.flutter.FlutterEngineManager;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(CupidTestRunner.class)
public class DiagnoseTest {
    private static final String CHANNEL = "com.talrivan.cupid/network_diagnose";
    private static final String EVENTS = "com.talrivan.cupid/network_diagnose_event";
    private final DartExecutor dart = FlutterEngineManager.getInstance().getFlutterEngine().getDartExecutor();

    /**
     * Smallest config that reaches every module: short limits, one host for ping, trace route and
     * bandwidth, and one HTTP entry reused for both download and upload.
     */
    private static Map<String, Object> config() {
        Map<String, Object> http = new HashMap<>();
        http.put("url", "http://127.0.0.1:8080/blob.bin");
        http.put("max_data_size", 1024);
        http.put("max_duration", 1);
        http.put("max_speed", 0);
        Map<String, Object> config = new HashMap<>();
        config.put("cpu_freq", 1);
        config.put("nic_speed_interval", 1);
        config.put("ping_times", 2);
        config.put("ping_interval", 100);
        config.put("ping_list", Collections.singletonList("localhost"));
        config.put("trace_route_list", Collections.singletonList("localhost"));
        config.put("iperf_list", Collections.singletonList("localhost"));
        config.put("http_download_list", Collections.singletonList(http));
        config.put("http_upload_list", Collections.singletonList(http));
        return config;
    }

    private DartExecutor.Reply start(Map<String, Object> config) {
        Map<String, Object> args = new HashMap<>();
        args.put("uid", "1001");
        args.put("config", config);
        return dart.call(CHANNEL, "startAnalyze", args);
    }

    @Test
    public void aFullAnalysisStreamsEachModuleThenAnswersThemAll() {
        // release answers null both before and after an analysis.
        assertNull(dart.call(CHANNEL, "release", null).value);
        // Listening before starting is needed, so every streamed stage is captured.
        dart.listen(EVENTS, null);
        DartExecutor.Reply reply = start(config());
        TestWait.until(reply::isDone);
        String all = (String) reply.value;
        List<String> streamed = dart.received().stream().filter(m -> m.channel.equals(EVENTS))
                .map(m -> (String) m.value).collect(Collectors.toList());
        for (String stage : Arrays.asList("用户ID:1001", "CPU frequency", "ping localhost", "应用版本:1.0\n", "应用版本号:1\n",
                "download http://127.0.0.1:8080/blob.bin (127.0.0.1) done",
                "bandwidth localhost", "TraceRoute")) {
            assertTrue(stage + " in " + all, all.contains(stage));
        }
        // The report must equal the streamed chunks in order followed by the tail from the last
        // "历时：", so that tail comes only in the final reply.
        assertEquals(all, String.join("", streamed) + all.substring(all.lastIndexOf("历时：")));
        // The report must end with that marker, a whole number of seconds, and nothing after it.
        assertTrue(all, all.matches("(?s).*历时：\\d+秒$"));
        assertNull(dart.call(CHANNEL, "release", null).value);
    }

    @Test
    public void aConfigWithoutAKeyAnswersAnError() {
        Map<String, Object> config = config();
        // Removing any one required key, here ping_times, must make startAnalyze answer the
        // "error" code.
        config.remove("ping_times");
        assertEquals("error", start(config).code);
    }
}
