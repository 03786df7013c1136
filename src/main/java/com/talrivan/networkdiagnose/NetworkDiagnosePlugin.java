/*
 * Runs a network diagnosis for Dart code over a method channel and streams the result of each
 * module over an event channel. A startAnalyze call turns the nested config map into a
 * NetworkDiagnoseConfig, reuses or creates one NetworkAnalyzer, and answers once the analyzer
 * finishes. On success the answer is every module text joined together plus the elapsed seconds,
 * and on failure it is an error. While a run is in progress, each module result is also pushed to
 * the event sink, if a listener has set one. release drops the analyzer, so the next startAnalyze
 * builds a new one from its own uid.
 */
package com.talrivan.networkdiagnose;

import com.quavatro.ingkee.network.diagnose.api.AnalyzeProgressListener;
import com.quavatro.ingkee.network.diagnose.api.NetworkAnalyzer;
import com.quavatro.ingkee.network.diagnose.api.NetworkDiagnoseConfig;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NetworkDiagnosePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
  /**
   * Kept across startAnalyze calls and cleared only by release.
   */
  NetworkAnalyzer analyzer;
  NetworkDiagnoseConfig networkDiagnoseConfig;
  /**
   * Set by the progress listener at the start and end of a run to compute its duration.
   */
  long beginTime, endTime;
  /**
   * Set by whichever stream handler is listening and cleared on cancel or detach; while it is
   * null, module results are only collected, not streamed.
   */
  EventChannel.EventSink mEventSink;

  MethodChannel mMethodChannel;
  EventChannel mEventChannel;

  public static final String PLUGIN_NAME = "com.talrivan.cupid/network_diagnose";
  public static final String EVENT_NAME = "com.talrivan.cupid/network_diagnose_event";

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    mMethodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), PLUGIN_NAME);
    mMethodChannel.setMethodCallHandler(this);
    mEventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), EVENT_NAME);
    mEventChannel.setStreamHandler(new EventChannel.StreamHandler() {
      @Override
      public void onListen(Object arguments, EventChannel.EventSink events) {
        mEventSink = events;
      }

      @Override
      public void onCancel(Object arguments) {
        mEventSink = null;
      }
    });
  }

  // Registration through the legacy Registrar-based embedding.
  public static void registerWith(PluginRegistry.Registrar registrar) {
    // Unlike onAttachedToEngine, the channels here are only locals, so mMethodChannel and
    // mEventChannel stay null on this instance.
    NetworkDiagnosePlugin plugin = new NetworkDiagnosePlugin();
    MethodChannel channel = new MethodChannel(registrar.messenger(), PLUGIN_NAME);
    channel.setMethodCallHandler(plugin);

    EventChannel eventChannel = new EventChannel(registrar.messenger(), EVENT_NAME);
    eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
      @Override
      public void onListen(Object arguments, EventChannel.EventSink events) {
        plugin.mEventSink = events;
      }
  
      @Override
      public void onCancel(Object arguments) {
        plugin.mEventSink = null;
      }
    });
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("startAnalyze")) {
      String uid = call.argument("uid");
      Map<String, Object> config = call.argument("config");
      // Casting Object to int unboxes an Integer, so a missing key or a null config throws
      // NullPointerException, and a Long value throws ClassCastException.
      final int cpu_freq = (int) config.get("cpu_freq");
      final int nic_speed_interval = (int) config.get("nic_speed_interval");
      final int ping_times = (int) config.get("ping_times");
      final int ping_interval = (int) config.get("ping_interval");
      final List<String> ping_list = (List<String>) config.get("ping_list");
      final List<String> trace_route_list = (List<String>) config.get("trace_route_list");
      final List<String> iperf_list = (List<String>) config.get("iperf_list");

      List<Map<String, Object>> http_download_list = (List<Map<String, Object>>) config.get("http_download_list");
      // Stays null when the list is absent or empty, so the config gets null rather than an empty
      // list.
      List<NetworkDiagnoseConfig.HttpList> httpDownloadList = null;
      if (http_download_list != null && !http_download_list.isEmpty()) {
        httpDownloadList = new ArrayList<>();
        for (int i = 0; i < http_download_list.size(); i++) {
          NetworkDiagnoseConfig.HttpList httpList = new NetworkDiagnoseConfig.HttpList();
          Map<String, Object> target = http_download_list.get(i);
          httpList.url = (String) target.get("url");
          httpList.max_data_size = (int) target.get("max_data_size");
          httpList.max_duration = (int) target.get("max_duration");
          httpList.max_speed = (int) target.get("max_speed");
          httpDownloadList.add(httpList);
        }
      }

      // Built the same way as the download list, with the same keys and casts.
      List<Map<String, Object>> http_upload_list = (List<Map<String, Object>>) config.get("http_upload_list");
      List<NetworkDiagnoseConfig.HttpList> httpUploadList = null;
      if (http_upload_list != null && !http_upload_list.isEmpty()) {
        httpUploadList = new ArrayList<>();
        for (int i = 0; i < http_upload_list.size(); i++) {
          NetworkDiagnoseConfig.HttpList httpList = new NetworkDiagnoseConfig.HttpList();
          Map<String, Object> target = http_upload_list.get(i);
          httpList.url = (String) target.get("url");
          httpList.max_data_size = (int) target.get("max_data_size");
          httpList.max_duration = (int) target.get("max_duration");
          httpList.max_speed = (int) target.get("max_speed");
          httpUploadList.add(httpList);
        }
      }

      // One config object is kept and overwritten field by field on each call.
      if (networkDiagnoseConfig == null) {
        networkDiagnoseConfig = new NetworkDiagnoseConfig();
      }
      networkDiagnoseConfig.cpu_freq = cpu_freq;
      networkDiagnoseConfig.nic_speed_interval = nic_speed_interval;
      networkDiagnoseConfig.ping_times = ping_times;
      networkDiagnoseConfig.ping_interval = ping_interval;
      networkDiagnoseConfig.ping_list = ping_list;
      networkDiagnoseConfig.trace_route_list = trace_route_list;
      networkDiagnoseConfig.iperf_list = iperf_list;
      networkDiagnoseConfig.http_download_list = httpDownloadList;
      networkDiagnoseConfig.http_upload_list = httpUploadList;

      // The uid is used only when the analyzer is created, so until release every later call keeps
      // the first uid, while the shared config above is updated in place.
      if (analyzer == null) {
        analyzer = new NetworkAnalyzer(uid, networkDiagnoseConfig);
      }

      analyzer.startAnalyze(new AnalyzeProgressListener() {

        // A new builder is made for each listener, so each startAnalyze call collects only its own
        // module texts.
        StringBuilder builder = new StringBuilder();

        public void onAnalyzeStart() {
          beginTime = System.currentTimeMillis();
        }

        public void onAnalyzeResult(String moduleInfo) {
          builder.append(moduleInfo);
          // With no listener the text is still kept in the builder for the final reply.
          if (mEventSink != null)
            mEventSink.success(moduleInfo);
        }

        public void onAnalyzeFinish() {
          endTime = System.currentTimeMillis();
          // Integer division truncates, so 2500 ms gives 2 seconds.
          long time = (endTime - beginTime) / 1000;

          builder.append("历时：" + time + "秒");
          // Replies to the pending startAnalyze call with the module texts in arrival order,
          // followed by a fixed label and the seconds.
          result.success(builder.toString());
        }

        public void onAnalyzeFailed(String errMsg) {
          // Answers the pending call with error code "-1" and the message the analyzer supplied.
          result.error("-1", errMsg, null);
        }
      });
    } else if (call.method.equals("release")) {
      if (analyzer != null) {
        analyzer.release();
        analyzer = null;
      }
      // Replies success even when no analyzer existed, so release can be called repeatedly.
      result.success(null);
    } else {
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    // Unhooks both channels and drops the sink so no further events reach the detached engine.
    mMethodChannel.setMethodCallHandler(null);
    mEventChannel.setStreamHandler(null);
    mEventSink = null;
  }
}
