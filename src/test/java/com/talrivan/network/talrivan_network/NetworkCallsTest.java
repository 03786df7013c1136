/*
 * Drives the network manager and the upload manager against a local MockWebServer, checking both
 * what reaches the server and what the callbacks report. Callbacks may arrive on other threads, so
 * the Heard and Upload listeners store their result in an AtomicReference and the helpers poll
 * with TestWait until it is set. Each test starts a fresh server on a free loopback port. tearDown
 * shuts the server down and clears both singleton managers, so no configuration leaks into the
 * next test. Upload tests depend on the order of enqueued replies: the token answer is consumed
 * first, then the PUT answer.
 */
package com.talrivan.network.talrivan_network;

import com.talrivan.cupid.CupidTestRunner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrivan.cupid.TestWait;
import com.talrivan.network.talrivan_network.http.BaseRequest;
import com.talrivan.network.talrivan_network.http.BaseResponse;
import com.talrivan.network.talrivan_network.http.NewNetworkManager;
import com.talrivan.network.talrivan_network.upload.manager.IKUploadManager;
import com.talrivan.network.talrivan_network.upload.manager.UploadConfig;
import com.talrivan.network.talrivan_network.upload.manager.UploadListener;
import com.talrivan.network.talrivan_network.upload.model.UploadUrlResultEntity;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(CupidTestRunner.class)
public class NetworkCallsTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; server.url() then builds URLs against it.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // Both managers are singletons, and passing null clears whatever a test installed.
        IKUploadManager.getInstance().init(null);
        NewNetworkManager.getInstance().init((OkHttpClient) null);
    }

    /** What a NetworkCallback heard: the entity, or the error code. */
    private static final class Heard implements NewNetworkManager.NetworkCallback<UploadUrlResultEntity> {
        /**
         * Written on a callback thread and read by the test thread; null means nothing heard yet,
         * which is why a null entity is stored as the string "null".
         */
        final AtomicReference<Object> value = new AtomicReference<>();

        @Override
        public void onSuccess(UploadUrlResultEntity response) {
            value.set(response == null ? "null" : response);
        }

        @Override
        public void onFailure(int errorCode) {
            value.set(errorCode);
        }
    }

    /**
     * Sends one JSON field k=v by GET or POST and blocks until a callback fires, returning the
     * entity, "null", or the Integer error code.
     */
    private Object call(NewNetworkManager.REQ_TYPE type, String url) {
        BaseRequest request = new BaseRequest();
        request.reqUrl = url;
        request.reqType = type;
        request.buildType = NewNetworkManager.BUILD_TYPE.JSON;
        request.reqBody = new HashMap<>();
        request.reqBody.put("k", "v");
        Heard heard = new Heard();
        BaseResponse<UploadUrlResultEntity> response = new BaseResponse<>(UploadUrlResultEntity.class);
        if (type == NewNetworkManager.REQ_TYPE.GET) {
            NewNetworkManager.getInstance().getAsyncHttp(request, response, heard);
        } else {
            NewNetworkManager.getInstance().postAsyncHttp(request, response, heard);
        }
        // Without this wait the asynchronous call could still be running when the value is read.
        TestWait.until(() -> heard.value.get() != null);
        return heard.value.get();
    }

    @Test
    public void getAndPostParseTheBodyAndReportTransportFailures() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"dm_error\":3,\"error_msg\":\"bad\"}"));
        UploadUrlResultEntity got = (UploadUrlResultEntity) call(NewNetworkManager.REQ_TYPE.GET, server.url("/g").toString());
        // A dm_error of 3 still arrives through onSuccess: the code is passed up in the entity and
        // is not turned into a failure.
        assertEquals(3, got.dm_error);
        assertEquals("GET", server.takeRequest().getMethod());

        server.enqueue(new MockResponse().setBody("{\"dm_error\":0}"));
        got = (UploadUrlResultEntity) call(NewNetworkManager.REQ_TYPE.POST, server.url("/p").toString());
        assertTrue(got.isSuccess());
        RecordedRequest post = server.takeRequest();
        assertEquals("{\"k\":\"v\"}", post.getBody().readUtf8());

        server.enqueue(new MockResponse().setBody("not json"));
        // A body that is not JSON reaches onSuccess with a null entity rather than onFailure.
        assertEquals("null", call(NewNetworkManager.REQ_TYPE.GET, server.url("/g").toString()));

        String gone = server.url("/gone").toString();
        // After shutdown the URL refuses connections, so both GET and POST report 1001 through
        // onFailure.
        server.shutdown();
        assertEquals(1001, call(NewNetworkManager.REQ_TYPE.GET, gone));
        assertEquals(1001, call(NewNetworkManager.REQ_TYPE.POST, gone));
    }

    /** What an UploadListener heard: "ok url md5", or the error code. */
    private static final class Upload implements UploadListener {
        final AtomicReference<Object> result = new AtomicReference<>();

        @Override public void onStart() {
        }

        @Override public void onProgress(long total, long current) {
        }

        @Override public void onSuccess(String url, String md5) {
            // Joins url and md5 into one string, so a single assertion checks both.
            result.set("ok " + url + " " + md5);
        }

        @Override public void onFailure(int code, String error) {
            result.set(code);
        }
    }

    private Object upload(String path) {
        Upload listener = new Upload();
        IKUploadManager.getInstance().uploadResourceWithType("png", path, listener);
        TestWait.until(() -> listener.result.get() != null);
        return listener.result.get();
    }

    private void configure() {
        // The token URL points at the mock server, so the token request and the later PUT both
        // land there in order.
        IKUploadManager.getInstance().init(new UploadConfig() {
            @Override public String getUid() {
                return "42";
            }

            @Override public String getBizName() {
                return "cupid";
            }

            @Override public String getTokenUrl() {
                return server.url("/token").toString();
            }

            @Override public Context getContext() {
                return RuntimeEnvironment.getApplication();
            }
        });
    }

    /**
     * Every call writes the same five bytes, so the length 5 and the MD5 the server sees are known
     * in advance.
     */
    private File file() throws Exception {
        File file = File.createTempFile("upload", ".png");
        Files.write(file.toPath(), "hello".getBytes("UTF-8"));
        return file;
    }

    @Test
    public void uploadAsksForATokenThenPutsWithTheFirstSignedHeaderValues() throws Exception {
        OkHttpClient client = new OkHttpClient();
        // The test keeps its own client so it can inspect the connection pool afterwards; the
        // upload is expected to go through the client given to the network manager.
        NewNetworkManager.getInstance().init(client);
        configure();
        // Token reply with one entry holding the PUT target, the effect_url reported on success,
        // and headers whose values are lists; X-Sign has two values, and only the first, s1, must
        // be sent.
        server.enqueue(new MockResponse().setBody("{\"dm_error\":0,\"response\":[{\"url\":\""
                + server.url("/put") + "\",\"effect_url\":\"http://cdn/x.png\",\"headers\":"
                + "{\"Content-Type\":[\"image/png\"],\"X-Sign\":[\"s1\",\"s2\"]}}]}"));
        server.enqueue(new MockResponse().setBody("stored"));
        // Success reports effect_url, not the PUT url, together with the file's MD5.
        assertEquals("ok http://cdn/x.png 5d41402abc4b2a76b9719d911017c592", upload(file().getPath()));
        // The PUT's answer is closed, so its connection is free again.
        assertEquals(1, client.connectionPool().idleConnectionCount());

        RecordedRequest token = server.takeRequest();
        assertEquals("POST", token.getMethod());
        // The uid from the config must appear as a query parameter of the token call.
        assertEquals("42", token.getRequestUrl().queryParameter("uid"));
        String body = token.getBody().readUtf8();
        // The token body describes the file by its type and its length of 5 bytes.
        assertTrue(body, body.contains("\"type\":\"png\"") && body.contains("\"length\":5"));
        RecordedRequest put = server.takeRequest();
        assertEquals("PUT", put.getMethod());
        assertEquals("s1", put.getHeader("X-Sign"));
        assertEquals("image/png", put.getHeader("Content-Type"));
        assertEquals("hello", put.getBody().readUtf8());
    }

    @Test
    public void uploadFailuresCarryTheirCodes() throws Exception {
        // With no config the upload fails with 1006, before any request is made.
        IKUploadManager.getInstance().init(null);
        assertEquals(1006, upload(file().getPath()));
        configure();
        // An empty path gives 1002 and a missing file gives 1001, also without touching the
        // server.
        assertEquals(1002, upload(""));
        assertEquals(1001, upload(file().getPath() + ".gone"));

        // A token reply with an empty response list gives 1004.
        server.enqueue(new MockResponse().setBody("{\"dm_error\":0,\"response\":[]}"));
        assertEquals(1004, upload(file().getPath()));

        server.enqueue(new MockResponse().setBody("{\"dm_error\":0,\"response\":[{\"url\":\""
                + server.url("/put") + "\",\"headers\":{\"Content-Type\":[\"image/png\"]}}]}"));
        // A 500 for the PUT gives 1005; it must be enqueued after the token reply, which is
        // consumed first.
        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals(1005, upload(file().getPath()));
    }
}
