/*
 * Connects a Flutter engine to the Zego live room plugin so that video it captures comes from the
 * factory made here, with legacy and embedding registration doing the same setup.
 */
package com.talrivan.ktv;

import com.talrivan.ktv.mediaplayer.LXVideoCaptureFactory;
import com.zego.zegoliveroomplugin.ZegoLiveRoomPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Flutter plugin on the "talrivan_ktv" channel. Both registration paths install the video capture
 * factory before the channel can take calls. Method calls are accepted but never answered.
 */
public class TalriVanKtvPlugin implements FlutterPlugin,MethodChannel.MethodCallHandler {

  private static final String CHANNEL_NAME = "talrivan_ktv";
  /** Plugin registration. */
  public static void registerWith(PluginRegistry.Registrar registrar) {
    TalriVanKtvPlugin plugin=new TalriVanKtvPlugin();
    plugin.initPlugin();
    // The channel here is only a local, so the channel field of this instance stays unset.
    final MethodChannel channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
    channel.setMethodCallHandler(plugin);
  }
  /**
   * Set only in onAttachedToEngine, and onDetachedFromEngine reads it with no null check, so it
   * relies on attach having run on the same instance.
   */
  private MethodChannel channel;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    initPlugin();
    this.channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), CHANNEL_NAME);
    channel.setMethodCallHandler(this);
  }

  void initPlugin() {
    ZegoLiveRoomPlugin.setExternalVideoCaptureFactory(new LXVideoCaptureFactory());
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
   
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    
  }
}
