/*
 * Exposes device-identifier fetching to Flutter through a method channel and an event channel. A
 * "fetchDeviceIds" call replies with the SDK's init code when nothing has been cached yet, and the
 * identifiers then come back through onUpdate. Once data is cached, the call replies with
 * INIT_RESULT_CACHE and sends the cached map to the event stream again. Events reach Dart only
 * while onListen has set a sink, and they are always sent on the main thread.
 */
package com.talrivan.oaid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.Map;

public class OaidPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler,
        EventChannel.StreamHandler, LXIdentifierImpl.DevicesIdsUpdater {

  /**
   * The reply used when identifiers are already cached, so Dart can tell it apart from a fresh SDK
   * init code.
   */
  private static final int INIT_RESULT_CACHE = 10086;

  private MethodChannel mChannel;
  private EventChannel mEventChannel;
  private LXIdentifierImpl mLXIdentifier;
  private Context mContext;
  private Handler mHandler;
  private EventChannel.EventSink mEventSink;

  // Registration path for projects using the old plugin API; mirrors onAttachedToEngine.
  public static void registerWith(PluginRegistry.Registrar registrar) {
    // The channels are created here without being stored in the fields, so onDetachedFromEngine
    // cannot unregister them on this path.
    OaidPlugin plugin = new OaidPlugin();
    plugin.mContext = registrar.context();
    plugin.mHandler = new Handler(Looper.getMainLooper());
    plugin.mLXIdentifier = LXIdentifierImpl.getInstance();
    MethodChannel channel = new MethodChannel(registrar.messenger(), "com.talrivan/oaid_plugin");
    channel.setMethodCallHandler(plugin);
    EventChannel eventChannel = new EventChannel(registrar.messenger(), "com.talrivan/oaid_event");
    eventChannel.setStreamHandler(plugin);
  }

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    mChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.talrivan/oaid_plugin");
    mChannel.setMethodCallHandler(this);
    mEventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "com.talrivan/oaid_event");
    mEventChannel.setStreamHandler(this);
    mContext = flutterPluginBinding.getApplicationContext();
    mHandler = new Handler(Looper.getMainLooper());
    mLXIdentifier = LXIdentifierImpl.getInstance();
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("fetchDeviceIds")) {
      handleFetchDeviceIds(call, result);
    } else {
      result.notImplemented();
    }
  }

  private void handleFetchDeviceIds(MethodCall call, MethodChannel.Result result) {
    Map<String,String> data = mLXIdentifier.getData();
    // An empty map means no onSupport callback has delivered data yet, so a real fetch starts.
    if (data == null || data.isEmpty()) {
      result.success(mLXIdentifier.fetchDeviceIds(mContext, this));
    } else {
      result.success(INIT_RESULT_CACHE);
      // The reply comes first and the cached data is sent after it. The data is dropped if no Dart
      // listener is subscribed.
      handlePostEvent(data);
    }
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    mChannel.setMethodCallHandler(null);
    mEventChannel.setStreamHandler(null);
  }

  @Override
  public void onUpdate(Map<String, String> values) {
    handlePostEvent(values);
  }

  private void handlePostEvent(final Map<String,String> data) {
    if (mEventSink != null) {
      // Flutter requires EventSink calls on the platform main thread, so an SDK callback from
      // another thread is posted to the main looper.
      if (Looper.myLooper() != Looper.getMainLooper()) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            // Dart may have cancelled while this was queued.
            if (mEventSink != null) {
              mEventSink.success(data);
            }
          }
        });
      } else {
        mEventSink.success(data);
      }
    }
  }

  @Override
  public void onListen(Object arguments, EventChannel.EventSink events) {
    // Events go only to the most recent listener, and nothing is buffered for a listener that
    // subscribes later.
    mEventSink = events;
  }

  @Override
  public void onCancel(Object arguments) {
    mEventSink = null;
  }
}
