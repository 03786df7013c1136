/*
 * Runs push registration, push clicks and the long connection through the push channel without a
 * network. setUp installs an OkHttp client whose interceptor records each request's URL and JSON
 * body and answers 200. Tests then wait for a request to a given path and compare its fields.
 * Registration is two steps: init sends the device token with a push type chosen by the device
 * maker, and bindUserId sends the same token with the uid. Clicks go through the vivo dispatcher
 * screen, which either starts the main screen carrying the link or starts nothing.
 */
package com.quavatro.ikpush.platform.vivo;

import com.talrivan.cupid.CupidTestRunner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.talrivan.cupid.MainActivity;
import com.talrivan.cupid.TestWait;
import com.talrivan.cupid.flutter.FlutterEngineManager;
import com.talrivan.network.talrivan_network.http.NewNetworkManager;
import com.wellara.conn.adapter.ConnAdapter;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.rong.push.PushManager;
import io.rong.push.PushType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

@RunWith(CupidTestRunner.class)
public class PushTest {
    private static final String CHANNEL = "com.talrivan.cupid/talrivan_push";
    private final Application app = RuntimeEnvironment.getApplication();
    /** What reached the push servers: url and JSON body, answered here without a network. */
    private final List<String[]> posted = Collections.synchronizedList(new ArrayList<>());
    private DartExecutor dart;

    @Before
    public void setUp() {
        // The interceptor never calls chain.proceed, so nothing leaves the process; it copies the
        // body into a buffer to record it. Requests without a body would fail here.
        NewNetworkManager.getInstance().init(new OkHttpClient.Builder().addInterceptor(chain -> {
            Buffer body = new Buffer();
            chain.request().body().writeTo(body);
            posted.add(new String[]{chain.request().url().toString(), body.readUtf8()});
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(MediaType.parse("application/json"), "{\"dm_error\":0}")).build();
        }).build());
        dart = FlutterEngineManager.getInstance().getFlutterEngine().getDartExecutor();
    }

    @After
    public void tearDown() {
        // Dropping the client after each test stops the next test's requests from landing in this
        // test's list.
        NewNetworkManager.getInstance().init((OkHttpClient) null);
    }

    /**
     * The list is synchronized, but streaming or iterating it still needs the lock held, since the
     * interceptor may add from OkHttp's thread at the same time.
     */
    private JSONObject registered(String path) throws Exception {
        TestWait.until(() -> {
            synchronized (posted) {
                return posted.stream().anyMatch(p -> p[0].endsWith(path));
            }
        });
        synchronized (posted) {
            for (String[] p : posted) {
                if (p[0].endsWith(path)) {
                    return new JSONObject(p[1]);
                }
            }
        }
        // Only reached if the awaited request vanished from the list between the wait and the
        // search.
        throw new AssertionError(path);
    }

    /** init, then bindUserId, on a device of this maker: its token registered by device, then with the uid. */
    private void initThenBind(String maker, int pushType, String tokenPrefix, int uid) throws Exception {
        // The maker set here decides which push vendor init uses.
        ShadowBuild.setManufacturer(maker);
        dart.call(CHANNEL, "init", null);
        JSONObject device = registered("/api/push/device/register");
        assertEquals(pushType, device.getInt("push_type"));
        String token = device.getString("token");
        assertTrue(token, token.startsWith(tokenPrefix));

        // bindUserId answers 0, and the user registration reuses the token sent at device
        // registration.
        assertEquals(0, dart.call(CHANNEL, "bindUserId", Collections.singletonMap("userId", uid)).value);
        JSONObject user = registered("/api/push/register");
        assertEquals(uid, user.getInt("uid"));
        assertEquals(pushType, user.getInt("push_type"));
        assertEquals(token, user.getString("token"));
    }

    @Test
    public void vivoInitThenBindRegistersTheVivoToken() throws Exception {
        // vivo registers with push type 10 and a token beginning "vivo-".
        initThenBind("vivo", 10, "vivo-", 42);
        // The token log is written from a posted task, so the looper must run before the log is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("onGetPushToken").stream().anyMatch(l -> l.msg.contains("from=vivo_register")));

        dart.call(CHANNEL, "unBindUserId", Collections.singletonMap("userId", 42));
        // Unbinding resets the loader's stored uid to 0.
        assertEquals(0, VIVOPushLoader.sUID);
    }

    @Test
    public void oppoWithoutCachedTokenRegistersHeytapsIdThenBindsItToTheUser() throws Exception {
        // Giving Rong an empty OPPO token leaves no cached token, so the OPPO path must fetch its
        // own "oppo-" token.
        PushManager.getInstance().onReceiveToken(app, PushType.OPPO, "");
        initThenBind("OPPO", 9, "oppo-", 43);
    }

    @Test
    public void oppoUsesRongsCachedTokenWhenHeytapHasNone() throws Exception {
        ShadowBuild.setManufacturer("OPPO");
        // With a cached Rong token, both registrations send it unchanged instead of an "oppo-"
        // token.
        PushManager.getInstance().onReceiveToken(app, PushType.OPPO, "rong-token");
        dart.call(CHANNEL, "init", null);
        assertEquals("rong-token", registered("/api/push/device/register").getString("token"));
        dart.call(CHANNEL, "bindUserId", Collections.singletonMap("userId", 7));
        JSONObject user = registered("/api/push/register");
        assertEquals(9, user.getInt("push_type"));
        assertEquals("rong-token", user.getString("token"));
        assertEquals(7, user.getInt("uid"));
    }

    /** A vivo push click: the dispatcher screen with the push's data; what it started. */
    private Intent click(String data) {
        VIVOPushDispatcher dispatcher = Robolectric.buildActivity(VIVOPushDispatcher.class,
                new Intent(app, VIVOPushDispatcher.class).putExtra("data", data)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dispatcher.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aVivoPushClickOpensTheMainScreenWithItsLink() {
        dart.call(CHANNEL, "registerPushListener", null);
        // A push of type 4 starts no screen even though it carries a link.
        assertEquals(null, click("{\"type\":4,\"link\":\"cupid://no\"}"));

        Intent view = click("{\"type\":17,\"link\":\"cupid://room/5\"}");
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        assertEquals("cupid://room/5", view.getStringExtra("link"));
        // Opening the main screen with the click's intent is what hands the link and tracker data
        // to the push channel read below.
        Robolectric.buildActivity(MainActivity.class, view).setup();
        assertEquals("cupid://room/5", dart.call("com.talrivan.cupid/push", "getPushLinkData", null).value);
        assertEquals("push", ((Map<?, ?>) dart.call("com.talrivan.cupid/push", "getPushTrackerData", null).value).get("from"));
    }


    @Test
    public void dispatcherWithoutDataFinishesAndLongConnectionFollowsDart() {
        // With no "data" extra the dispatcher already finishes in create, before start or resume.
        assertTrue(Robolectric.buildActivity(VIVOPushDispatcher.class, new Intent(app, VIVOPushDispatcher.class))
                .create().get().isFinishing());

        Map<String, Object> args = new HashMap<>();
        args.put("userId", 5);
        args.put("appSessionId", 160000);
        // An empty config URL still lets the connection come up, and the user id 5 passed here is
        // what the adapter reports.
        args.put("connectionConfigUrl", "");
        dart.call(CHANNEL, "connectLongConnection", args);
        assertTrue(ConnAdapter.isConnected());
        assertEquals(5, ConnAdapter.getUserId());
        dart.call(CHANNEL, "closeLongConnection", null);
        assertEquals(false, ConnAdapter.isConnected());
    }
}
