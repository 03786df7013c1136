/*
 * Lets Dart code set the app icon badge count over a Flutter method channel. Either registration
 * path, the legacy registerWith or onAttachedToEngine, creates the channel, installs this instance
 * as its handler, stores a Context and initialises the shared BadgeManager singleton before any
 * call can arrive. onMethodCall sends only "updateBadgeCount" on to the handler, which always
 * answers with a boolean.
 */
package com.talrivan.badge;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import app.faceverify.badge.BadgeManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.Registrar;

/** TalriVanBadgePlugin */
public class TalriVanBadgePlugin implements FlutterPlugin, MethodCallHandler {
  private static final String TAG = "TalriVanBadgePlugin";
  private static final String CHANNEL_NAME = "com.talrivan.cupid/badge";

  private MethodChannel mChannel;
  private Context mContext;

  /** Plugin registration for the legacy embedding; equivalent to onAttachedToEngine. */
  @SuppressWarnings("deprecation")
  public static void registerWith(Registrar registrar) {
    TalriVanBadgePlugin plugin = new TalriVanBadgePlugin();
    plugin.mChannel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
    plugin.mChannel.setMethodCallHandler(plugin);
    // activeContext may be an activity, while the newer embedding path stores the application
    // context.
    plugin.mContext = registrar.activeContext();
    BadgeManager.getInstance().initBadger(registrar.activeContext());
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    mContext = flutterPluginBinding.getApplicationContext();
    mChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), CHANNEL_NAME);
    mChannel.setMethodCallHandler(this);
    BadgeManager.getInstance().initBadger(mContext);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    if (call.method.equals("updateBadgeCount")) {
      handleUpdateBadgeCount(call, result);
    } else {
      // Any other method name gets notImplemented, so the Dart side receives a
      // MissingPluginException instead of a value.
      result.notImplemented();
    }
  }

  /**
   * 更新角标
   */
  private void handleUpdateBadgeCount(@NonNull MethodCall call, @NonNull Result result) {
    Log.i(TAG, "handleUpdateBadgeCount: ");
    // A call without "count" answers false instead of an error, so Dart sees the same reply as a
    // failed update.
    if (call.hasArgument("count")) {
      int count = call.argument("count");
      boolean res = BadgeManager.getInstance().setBadgeCount(mContext, count);
      // Whatever boolean BadgeManager returns goes back unchanged.
      result.success(res);
    } else {
      result.success(false);
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Only the handler is cleared, so later messages on this channel are no longer handled here;
    // mChannel and mContext keep their references.
    mChannel.setMethodCallHandler(null);
  }
}
