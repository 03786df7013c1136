/*
 * Keeps the signed-in uid and a test-environment flag for native code; Dart supplies them over the
 * account channel, and they are stored in the FlutterSharedPreferences file. The state is static:
 * sUid is an in-memory copy, and preferences is opened once from the application context, so every
 * instance and static caller share it. The setUid channel call writes both the memory copy and the
 * file, and getUid reads memory first and falls back to the stored value. The channel can also
 * check whether a string is made only of characters in a fixed range.
 */
package io.flutter.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.app.FlutterActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class UserInfoPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

  private static final String NAME = "com.talrivan.cupid/account";
  private static final String SHARED_PREFERENCES_NAME = "FlutterSharedPreferences";
  private MethodChannel channel;
  private static String sUid = "";
  /**
   * Opened by createPrefsIfNeeded. setIsTestEnv uses it directly, so the plugin must be attached,
   * or a getter called, before that.
   */
  private static SharedPreferences preferences;

  public static void registerWith(@NonNull FlutterActivity activity) {
    if (activity.hasPlugin(NAME)) {
      // short circuit plugin registration if a plugin with the given name is already registered
      return;
    }
    MethodChannel channel = new MethodChannel(activity.getFlutterView(), NAME);
    channel.setMethodCallHandler(new UserInfoPlugin());
    createPrefsIfNeeded(activity);
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
    channel = new MethodChannel(binding.getBinaryMessenger(), NAME);
    channel.setMethodCallHandler(this);
    createPrefsIfNeeded(binding.getApplicationContext());
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    // Every branch, unknown methods included, replies: checkIsChineseCharacter with a boolean, and
    // all others with null.
    if (call.method.equals("setUid")) {
      String uid = call.<String>argument("uid");
      if (uid != null) {
        setUid(uid);
        // commit writes synchronously, so the uid is on disk before Dart gets its reply.
        preferences.edit().putString("network_uid", uid).commit();
      }
    } else if (call.method.equals("isTestEnv")) {
      try {
        // A missing flag unboxes null and throws; the catch logs it, and the call still replies
        // success.
        boolean isTestEnv = call.<Boolean>argument("isTestEnv");
        UserInfoPlugin.setIsTestEnv(isTestEnv);
      } catch (Exception e) {
        Log.e("cupid:CupidConfig", e.getMessage());
      }
    } else if (call.method.equals("checkIsChineseCharacter")) {
      String content = call.<String>argument("content");
      result.success(isAllChineseCharacter(content));
      return;
    }
    result.success(null);
  }

  /**
   * Null or empty gives false. Each UTF-16 unit is checked on its own: "中文" gives true and "中a"
   * gives false, and any character outside the basic plane fails because its surrogate units lie
   * outside the range.
   */
  public static boolean isAllChineseCharacter(String s) {
    if (TextUtils.isEmpty(s)) {
      return false;
    }
    char[] c = s.toCharArray();
    for (int i = 0; i < c.length; i++) {
      if (!isChinese(c[i])) {
        return false;
      }
    }
    return true;
  }

  public static String getUid(Context context) {
    String uid = sUid;
    if (TextUtils.isEmpty(uid)) {
      createPrefsIfNeeded(context);
      uid = preferences.getString("network_uid", "");
    }
    return uid;
  }

  public static void setUid(String uid) {
    sUid = uid;
  }

  private static void createPrefsIfNeeded(Context context) {
    if (preferences == null) {
      preferences =
          context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
    }
  }

  public static boolean getIsTestEnv(Context context) {
    createPrefsIfNeeded(context);
    // Defaults to true when the flag was never set.
    return preferences.getBoolean("key_is_test_env", true);
  }

  public static void setIsTestEnv(boolean isTestEnv) {
    preferences.edit().putBoolean("key_is_test_env", isTestEnv).commit();
  }

  public static boolean isNetworkDebugEnable(Context context) {
    createPrefsIfNeeded(context);
    // The "flutter." prefix matches how the Dart shared_preferences plugin names its keys in this
    // file, so Dart code can set this flag.
    return preferences.getBoolean("flutter.key_enable_network_debug", false);
  }

  public static boolean isChinese(char c) {
    // Inclusive range 0x4E00 to 0x9FBB, compared on single UTF-16 code units.
    if (c >= 0x4E00 && c <= 0x9fbb) {
      return true;
    }
    return false;
  }
}
