/*
 * Checks the network channel end to end against a local mock server reached through the
 * "cupid.server" property and full URLs. Each call waits for its reply, and the test then takes
 * the matching recorded request to compare query, headers and body. The tests walk each verb,
 * download to a file, non-2xx and failed answers, and the two-step upload by type. That upload
 * asks for a token, puts the file to the URL it names and reports progress on a separate channel.
 * Responses are queued in the order the plugin makes its requests.
 */
package app.flutter.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrivan.cupid.CupidTestRunner;
import com.talrivan.cupid.TestWait;
import com.talrivan.cupid.flutter.FlutterEngineManager;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(CupidTestRunner.class)
public class NetworkPluginTest {
    private static final String CHANNEL = "talrivan_network";
    private final MockWebServer server = new MockWebServer();
    private final DartExecutor dart = FlutterEngineManager.getInstance().getFlutterEngine().getDartExecutor();

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, and loopback keeps every request local.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("cupid.server", server.url("/").toString().replaceAll("/$", ""));
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("cupid.server");
        server.shutdown();
    }

    /**
     * Waits until the reply is done, since the HTTP work finishes off the calling thread.
     */
    private DartExecutor.Reply call(String method, Map<String, Object> args) {
        DartExecutor.Reply reply = dart.call(CHANNEL, method, args);
        TestWait.until(reply::isDone);
        return reply;
    }

    /**
     * The query value "1 2" holds a space, so the request checks that it is encoded and decodes
     * back the same.
     */
    private Map<String, Object> args(String path) {
        Map<String, Object> args = new HashMap<>();
        args.put("url", server.url(path).toString());
        args.put("queryParams", Collections.singletonMap("q", "1 2"));
        args.put("headers", Collections.singletonMap("X-Token", "t"));
        return args;
    }

    /**
     * Writes the text as UTF-8 to a fresh temporary .png file; "hello" gives five bytes.
     */
    private static File file(String text) throws Exception {
        File file = File.createTempFile("upload", ".png");
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void eachVerbSendsParamsAndHeadersAndAnswersTheBody() throws Exception {
        assertTrue(call("setLogEnable", Collections.singletonMap("enableLog", false)).isSuccess());
        // The two arrays line up by index: get sends no body, post and put send the body map as
        // JSON {"a":1}, and upload sends the file's "hello".
        String[] methods = {"get", "post", "put", "upload"};
        String[] bodies = {"", "{\"a\":1}", "{\"a\":1}", "hello"};
        for (int i = 0; i < methods.length; i++) {
            server.enqueue(new MockResponse().setBody("ok " + i));
            Map<String, Object> args = args("/" + methods[i]);
            // Every verb gets both a body and a file path, so the recorded body shows which one
            // each verb actually uses.
            args.put("body", Collections.singletonMap("a", 1));
            args.put("filePath", file("hello").getPath());
            args.put("readTimeout", 5000);
            // The reply value is the response body as text, "ok 0" to "ok 3" in turn.
            assertEquals("ok " + i, call(methods[i], args).value);
            RecordedRequest request = server.takeRequest();
            assertEquals("1 2", request.getRequestUrl().queryParameter("q"));
            assertEquals("t", request.getHeader("X-Token"));
            assertEquals(bodies[i], request.getBody().readUtf8());
        }

        server.enqueue(new MockResponse().setBody("file body"));
        // The "download" folder under the temp directory is never created by the test, yet the
        // file is expected inside it.
        File target = new File(file("").getParent(), "download/d.bin");
        Map<String, Object> download = args("/d");
        download.put("filePath", target.getPath());
        // A successful download answers with the target path it wrote to.
        assertEquals(target.getPath(), call("download", download).value);
        assertEquals("file body", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
    }

    @Test
    public void aNon2xxAnswerGivesEmptyAndAFailureAnError() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500).setBody("no"));
        // A 500 answer does not become an error reply; its body "no" is dropped and the value is
        // empty.
        assertEquals("", call("get", args("/e")).value);
        server.enqueue(new MockResponse().setResponseCode(404));
        Map<String, Object> download = args("/e");
        download.put("filePath", file("").getPath() + ".d");
        assertEquals("", call("download", download).value);

        // The arguments are built while the server still runs; shutting it down afterwards makes
        // the post fail to connect.
        Map<String, Object> gone = args("/gone");
        server.shutdown();
        DartExecutor.Reply failed = call("post", gone);
        // A failed request comes back as an error reply with code "-1".
        assertEquals("-1", failed.code);
    }

    @Test
    public void uploadWithTypeAnswersItsUrlAndMd5WithProgressFromZeroToOne() throws Exception {
        // The first queued answer is the token reply: it names a PUT URL on this server, the
        // address the file will be served from, and a Content-Type header. The second, empty 200
        // answers that PUT.
        server.enqueue(new MockResponse().setBody("{\"dm_error\":0,\"response\":[{\"url\":\"" + server.url("/put")
                + "\",\"effect_url\":\"http://cdn/x.png\",\"headers\":{\"Content-Type\":[\"image/png\"]}}]}"));
        server.enqueue(new MockResponse());
        Map<String, Object> args = new HashMap<>();
        args.put("type", "png");
        args.put("filePath", file("hello").getPath());
        JSONObject answer = new JSONObject((String) call("uploadWithType", args).value);
        assertEquals(0, answer.getInt("dm_error"));
        // The answer reports the effect_url, not the PUT URL.
        assertEquals("http://cdn/x.png", answer.getJSONObject("data").getString("url"));
        // The digest is the MD5 of the five bytes "hello" written by file().
        assertEquals("5d41402abc4b2a76b9719d911017c592", answer.getJSONObject("data").getString("md5"));
        assertEquals("/upload/token", server.takeRequest().getRequestUrl().encodedPath());

        // Progress messages can arrive after the reply, so the test waits until 1.0 has been seen
        // before reading the list.
        TestWait.until(() -> progress().contains(1.0f));
        List<Object> progress = progress();
        assertEquals(0f, progress.get(0));
        assertEquals(1.0f, progress.get(progress.size() - 1));
    }

    /**
     * Picks from everything the engine has received only the values sent on the progress channel,
     * in arrival order.
     */
    private List<Object> progress() {
        return dart.received().stream().filter(m -> m.channel.equals("upload_with_type_progress"))
                .map(m -> m.value).collect(Collectors.toList());
    }

    @Test
    public void uploadWithTypeFailuresCarryTheUploadCode() throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("type", "png");
        args.put("filePath", "/no/such/file.png");
        // No response is queued, so the missing file must be rejected with 1001 before any token
        // request is made.
        assertEquals(1001, new JSONObject((String) call("uploadWithType", args).value).getInt("dm_error"));

        server.enqueue(new MockResponse().setResponseCode(500));
        args.put("filePath", file("hello").getPath());
        JSONObject answer = new JSONObject((String) call("uploadWithType", args).value);
        // A 500 on the token request gives 1004, and the answer also carries an err_msg.
        assertEquals(1004, answer.getInt("dm_error"));
        assertTrue(answer.has("err_msg"));
    }
}
