/*
 * Connects a Flutter method channel to a native push SDK and to a long-connection adapter.
 * onMethodCall picks a branch by method name and calls static helpers that forward to the
 * PushFacade singleton or to ConnAdapter, then answers the Dart caller. The static isTest flag
 * chooses between dev and release domains each time a URL is built. The application context is
 * stored when the plugin is attached, and the init branch needs it.
 */
package galvimex.talrivan_push;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.wellara.conn.adapter.ConnAdapter;
import com.talrivan.cupid.CupidConfig;
import com.talrivan.cupid.push.PushLinkExtractor;
import com.quavatro.ikpush.PushFacade;
import com.quavatro.ikpush.PushListener;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.Map;

import org.json.JSONObject;

public class GalviMexPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    // 普通模块
    public static final String RELEASE_DOMAIN = "https://api.app.example";
    public static final String DEV_DOMAIN = "https://devapi.app.example";

    // 长连接模块
    public static final String DEV_DOMAIN_CONNECTION_CONFIG = "https://ztapi.app.example";
    public static final String RELEASE_DOMAIN_CONNECTION_CONFIG = "https://api.app.example";
    public static int CONNECTION_SESSION_ID = 160000;
    /**
     * Appended to the connection-config domain in initIKConnection, ahead of the session and uid
     * query.
     */
    public static String CONNECTION_REFRESH_CONFIG_PATH = "/time/getconfig";

    // 普通模块
    public static final String REGISTER_PATH = "/api/push/register";
    public static final String REGISTER_DEVICE_PATH = "/api/push/device/register";

    public static final String TAG = "GalviMexPlugin";

    private static final String SHARED_PREFERENCES_NAME = "FlutterSharedPreferences";

    private MethodChannel mMethodChannel;
    public static final String PLUGIN_NAME = "com.talrivan.cupid/talrivan_push";
    /**
     * Set by onAttachedToEngine or registerWith; the cast throws ClassCastException if the
     * supplied context is not an Application.
     */
    private Application mContext;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        mMethodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), PLUGIN_NAME);
        mMethodChannel.setMethodCallHandler(this);
        mContext = (Application) flutterPluginBinding.getApplicationContext();

    }

    // Registration entry point for the pre-embedding-v2 plugin API.
    public static void registerWith(PluginRegistry.Registrar registrar) {
        GalviMexPlugin plugin = new GalviMexPlugin();
        plugin.mContext = (Application) registrar.context();
        final MethodChannel channel = new MethodChannel(registrar.messenger(), PLUGIN_NAME);
        channel.setMethodCallHandler(plugin);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if (call.method.equals("init")) {
            // Passes the stored context, so this call is only valid after the plugin has been
            // attached.
            initPush(mContext, "");
            result.success(null);
        } else if (call.method.equals("registerPushListener")) {
            registerPushListener();
            result.success(null);
        } else if (call.method.equals("bindUserId")) {
            // The argument is an Integer but registerWhenLogin takes an int, so a missing userId
            // throws NullPointerException when it is unboxed.
            Integer userId = call.argument("userId");
            registerWhenLogin(userId);
            // Replies 0 whenever the facade call returns without throwing.
            result.success(0);
        } else if (call.method.equals("unBindUserId")) {
            Integer userId = call.argument("userId");
            unRegisterWhenLogout(userId);
            result.success(0);
        } else if (call.method.equals("connectLongConnection")) {
            // appSessionId is unboxed and widened to long when it is passed on, so it must also be
            // present.
            Integer appSessionId = call.argument("appSessionId");
            String connectionConfigUrl = call.argument("connectionConfigUrl");
            // userId must be present, because a missing value throws NullPointerException when it
            // is unboxed to int.
            int userId = call.argument("userId");
            connectLongConnection(mContext, userId, appSessionId,connectionConfigUrl);
            result.success(null);
        } else if (call.method.equals("closeLongConnection")) {
            closeLongConnection();
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Removes the handler so calls on this channel no longer reach this instance after
        // detachment.
        mMethodChannel.setMethodCallHandler(null);
    }


    public static void initPush(Application app, String smid) {
        PushFacade.getInstance().init(app, new PushFacade.PushConfig() {
            @Override
            public String getSmid() {
                return smid;
            }

            @Override
            public String getRegisterUrl() {
                boolean debugMode = getIsTestEnv();
                String domain = debugMode ? DEV_DOMAIN : CupidConfig.serverUrl();

                return domain + REGISTER_PATH;
            }

            @Override
            public String getDeviceRegisterUrl() {
                boolean debugMode = getIsTestEnv();
                String domain = debugMode ? DEV_DOMAIN : CupidConfig.serverUrl();

                return domain + REGISTER_DEVICE_PATH;
            }

            @Override
            public void createNotificationChannel(NotificationManager notificationManager) {
            }

            public String getAppName() {
                return "yuexiajiaoyou";
            }

            public Map<String, String> getAtomMap() {
                return null;
            }

        });
    }

    public static void registerPushListener() {
        PushFacade.getInstance().registerPushListener(new PushListener() {
            @Override
            public void onReceive(Context context, int msgType, JSONObject params) {
                Log.i(TAG, msgType + ":msg=" + params.toString());
            }

            @Override
            public void onNotification(Context context, int msgType, String link) {
                Log.i(TAG, msgType + ":link=" + link);
                // Only these message types open a view intent; any other type is logged and
                // ignored.
                switch (msgType) {
                    case 3:
                    case 17:
                    case 8:
                    case 9:
                    case 10:
                        // Hands the link to the extractor before the activity is launched.
                        PushLinkExtractor.getInstance().sendPushLinkIfNotNull(link);

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("isInkePush", true);
                        intent.putExtra("link", link);
                        intent.setData(Uri.parse(String.format("rong://%s/push_message/%s", context.getPackageName(), link)));

                        // Required because the activity is started from a context that may not be
                        // an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);

                        break;
                    default:
                        break;
                }
            }
        });
    }

    public static void registerWhenLogin(int userId) {
        PushFacade.getInstance().registerWhenLogin(userId);
    }

    public static void unRegisterWhenLogout(int userId) {
        PushFacade.getInstance().unRegisterWhenLogout(userId);
    }

    public static void initIKConnection(Application application, long appSessionId, String url) {
        String domain = getIsTestEnv() ? DEV_DOMAIN_CONNECTION_CONFIG : RELEASE_DOMAIN_CONNECTION_CONFIG;
        String absUrl = domain + CONNECTION_REFRESH_CONFIG_PATH + "?session=" + appSessionId + "&uid=" + url;
        ConnAdapter.init(application,
                appSessionId, absUrl);
    }

    /**
     * Static, so it is shared by every plugin instance; it defaults to false, which selects the
     * release domains.
     */
    private static boolean isTest;

    private void connectLongConnection(Application application, int userId, long appSessionId, String connectionConfigUrl) {
        // Starts the adapter with the user id alone.
        ConnAdapter.start(userId);
    }

    private  void closeLongConnection() {
        ConnAdapter.stop();
    }


    public static boolean getIsTestEnv() {
        return isTest;
    }

    /**
     * Affects URLs built after this call, including those that PushFacade requests later through
     * the config callbacks.
     */
    public static void setIsTestEnv(boolean isTestEnv) {
        isTest = isTestEnv;
    }
}
