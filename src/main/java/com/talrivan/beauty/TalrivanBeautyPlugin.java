/*
 * Receives Flutter method calls on a named channel and forwards each one to the BeautyManager
 * singleton, turning Dart doubles into floats. Registration runs through either the static
 * registerWith path or onAttachedToEngine. Both paths also hand the application context to
 * BeautyManager, which builds and installs a new filter factory each time. In onMethodCall,
 * unknown names get notImplemented, loadSticker replies with its path, and every other branch
 * replies null after its setter has run.
 */
package com.talrivan.beauty;

import com.talrivan.beauty.filter.BeautyManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;

/**
 * Bridges the "com.talrivan.cupid/beauty" channel to the BeautyManager singleton. Every setter call
 * updates the shared state, so all engines and channels see the same values.
 */
public class TalrivanBeautyPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private MethodChannel mChannel;

  /// MethodChannel 名称
  static final public String NAME = "com.talrivan.cupid/beauty";

  /**
   * Registration for the older Registrar-based embedding. It creates a fresh handler instance and
   * does not keep the channel in mChannel.
   */
  public static void registerWith(PluginRegistry.Registrar registrar) {
    final MethodChannel channel = new MethodChannel(registrar.messenger(), NAME);
    channel.setMethodCallHandler(new TalrivanBeautyPlugin());

    // Replaces any filter factory installed by an earlier registration, because setupWithContext
    // builds a new one on each call.
    BeautyManager.getInstance().setupWithContext(registrar.context());
  }

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    // The engine's Dart executor is the messenger this channel receives calls and sends replies
    // through.
    BinaryMessenger messenger =  flutterPluginBinding.getFlutterEngine().getDartExecutor();
    mChannel = new MethodChannel(messenger, NAME);
    mChannel.setMethodCallHandler(this);

    // Passes the application context rather than an activity, so the context the manager stores is
    // not tied to one activity.
    BeautyManager.getInstance().setupWithContext(flutterPluginBinding.getApplicationContext());
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("setBeautyBase")) {
      // The Dart side must send a floating-point number under "value". An integer arrives as
      // Integer and fails the assignment to Double, and an absent value makes the unboxing on the
      // next line throw.
      Double baseDouble = call.argument("value");
      // Unboxes to double, then narrows to float. For example, 0.3 becomes the nearest float,
      // about 0.30000001.
      float base = (float)(double)baseDouble;
      BeautyManager.getInstance().setBeautyBase(base);
    } else if (call.method.equals("setBeautySmooth")) {
      // Same unbox-and-narrow pattern as setBeautyBase. The manager stores the value and pushes it
      // to the filter only if one exists.
      Double smoothDouble = call.argument("value");
      float smooth = (float)(double)smoothDouble;
      BeautyManager.getInstance().setBeautySmooth(smooth);
    } else if (call.method.equals("setBeautyWhite")) {
      Double whiteDouble = call.argument("value");
      float white = (float)(double)whiteDouble;
      BeautyManager.getInstance().setBeautyWhite(white);
    } else if (call.method.equals("setBeautyPink")) {
      Double pinkDouble = call.argument("value");
      float pink = (float)(double)pinkDouble;
      BeautyManager.getInstance().setBeautyPink(pink);
    } else if (call.method.equals("setBeautyRedden")) {
      Double reddenDouble = call.argument("value");
      float redden = (float)(double)reddenDouble;
      BeautyManager.getInstance().setBeautyRedden(redden);
    } else if (call.method.equals("setReshapeFaceThin")) {
      Double faceThinDouble = call.argument("value");
      float faceThin = (float)(double)faceThinDouble;
      BeautyManager.getInstance().setReshapeFaceThin(faceThin);
    } else if (call.method.equals("setReshapeEyeEnlarge")) {
      Double eyeEnlargeDouble = call.argument("value");
      float eyeEnlarge = (float)(double)eyeEnlargeDouble;
      BeautyManager.getInstance().setReshapeEyeEnlarge(eyeEnlarge);
    } else if (call.method.equals("setReshapeForeHead")) {
      Double foreHeadDouble = call.argument("value");
      float foreHead = (float)(double)foreHeadDouble;
      BeautyManager.getInstance().setReshapeForeHead(foreHead);
    } else if (call.method.equals("setReshapeNoseThin")) {
      Double noseThinDouble = call.argument("value");
      float noseThin = (float)(double)noseThinDouble;
      BeautyManager.getInstance().setReshapeNoseThin(noseThin);
    } else if (call.method.equals("setReshapeMouth")) {
      Double mouthDouble = call.argument("value");
      float mouth = (float)(double)mouthDouble;
      BeautyManager.getInstance().setReshapeMouth(mouth);
    } else if (call.method.equals("setReshapeFaceLittle")) {
      Double faceLittleDouble = call.argument("value");
      float faceLittle = (float)(double)faceLittleDouble;
      BeautyManager.getInstance().setReshapeFaceLittle(faceLittle);
    } else if (call.method.equals("setReshapeChin")) {
      Double chinDouble = call.argument("value");
      float chin = (float)(double)chinDouble;
      BeautyManager.getInstance().setReshapeChin(chin);
    } else if (call.method.equals("setReshapeFaceNarrow")) {
      Double faceNarrowDouble = call.argument("value");
      float faceNarrow = (float)(double)faceNarrowDouble;
      BeautyManager.getInstance().setReshapeFaceNarrow(faceNarrow);
    } else if (call.method.equals("setReshapeCheek")) {
      Double cheekDouble = call.argument("value");
      float cheek = (float)(double)cheekDouble;
      BeautyManager.getInstance().setReshapeCheek(cheek);
    } else if (call.method.equals("setReshapeJaw")) {
      Double jawDouble = call.argument("value");
      float jaw = (float)(double)jawDouble;
      BeautyManager.getInstance().setReshapeJaw(jaw);
    } else if (call.method.equals("setFullBeautyParams")) {
      // All fifteen keys must be present with double values. Every lookup runs before any setter,
      // so a missing key throws on unboxing and none of the settings change.
      HashMap<String, Double> beauty_effect_params = call.argument("beautyParams");
      double base = beauty_effect_params.get("base");
      double smooth = beauty_effect_params.get("smooth");
      double white = beauty_effect_params.get("white");
      double pink = beauty_effect_params.get("pink");
      double redden = beauty_effect_params.get("redden");

      double faceThin = beauty_effect_params.get("faceThin");
      double eyeEnlarge = beauty_effect_params.get("eyeEnlarge");
      double foreHead = beauty_effect_params.get("foreHead");
      double noseThin = beauty_effect_params.get("noseThin");
      double mouth = beauty_effect_params.get("mouth");
      double faceLittle = beauty_effect_params.get("faceLittle");
      double chin = beauty_effect_params.get("chin");
      double faceNarrow = beauty_effect_params.get("faceNarrow");
      double cheek = beauty_effect_params.get("cheek");
      double jaw = beauty_effect_params.get("jaw");

      // Each setter returns the manager so the calls can chain. Each one still sends its own
      // filter update, which gives fifteen separate updates rather than one combined update.
      BeautyManager.getInstance()
        .setBeautyBase((float)base)
        .setBeautySmooth((float)smooth)
        .setBeautyWhite((float)white)
        .setBeautyPink((float)pink)
        .setBeautyRedden((float)redden)

        .setReshapeFaceThin((float)faceThin)
        .setReshapeEyeEnlarge((float)eyeEnlarge)
        .setReshapeForeHead((float)foreHead)
        .setReshapeNoseThin((float)noseThin)
        .setReshapeMouth((float)mouth)
        .setReshapeFaceLittle((float)faceLittle)
        .setReshapeChin((float)chin)
        .setReshapeFaceNarrow((float)faceNarrow)
        .setReshapeCheek((float)cheek)
        .setReshapeJaw((float)jaw);
    } else if (call.method.equals("resetBeautyParams")) {
      // Restores the defaults (0, with mouth and chin at 0.5) and resends all of them to the
      // filter.
      BeautyManager.getInstance().resetBeautyParams();
    } else if (call.method.equals("setFaceReshapeEnable")) {
      // Unboxed from Boolean. The manager records the flag even when no filter exists yet.
      boolean enableReshape = call.argument("enable");
      BeautyManager.getInstance().enableReshape(enableReshape);
    } else if (call.method.equals("loadSticker")) {
      // A null or empty path is also passed on. The manager treats it as a request to resend the
      // last sticker and then forget it.
      String stickerZipPath = call.<String>argument("stickerZipPath");
      BeautyManager.getInstance().loadSticker(stickerZipPath);
      // Replies with the path it received and returns early, which skips the shared null reply
      // below.
      result.success(stickerZipPath);
      return;
    } else {
      // Returns at once because a call may be answered only once. Falling through would also send
      // success(null).
      result.notImplemented();
      return;
    }
    // Shared reply for every setter branch above, sent after the manager has been updated.
    result.success(null);
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    // Stops routing calls from this engine. The manager singleton and its stored values stay as
    // they are.
    mChannel.setMethodCallHandler(null);
  }
}
