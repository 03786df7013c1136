// Stand-in for the Zego live-room Flutter plugin (a live-streaming engine, not rebuilt). It keeps
// the external filter and capture factories that the app installs; its channel's startPreview and
// stopPreview create and release a filter and a capture device from them, as the engine would.
package com.zego.zegoliveroomplugin;

import com.zego.zegoavkit2.ZegoVideoCaptureDevice;
import com.zego.zegoavkit2.ZegoVideoCaptureFactory;
import com.zego.zegoavkit2.videofilter.ZegoVideoFilter;
import com.zego.zegoavkit2.videofilter.ZegoVideoFilterFactory;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

/**
 * Keeps the installed factories and, over its channel, builds one filter and one capture device on
 * startPreview and frees them on stopPreview, with no engine or frames behind them.
 */
public class ZegoLiveRoomPlugin implements FlutterPlugin {
    public static final String CHANNEL = "plugins.zego.im/zegoliveroom_plugin";
    private static ZegoVideoFilterFactory filterFactory;
    private static ZegoVideoCaptureFactory captureFactory;
    private static ZegoVideoFilter filter;
    private static ZegoVideoCaptureDevice capture;
    private MethodChannel channel;

    public static synchronized void setExternalVideoFilterFactory(ZegoVideoFilterFactory factory) {
        filterFactory = factory;
    }

    public static synchronized void setExternalVideoCaptureFactory(ZegoVideoCaptureFactory factory) {
        captureFactory = factory;
    }

    public static synchronized ZegoVideoCaptureFactory getExternalVideoCaptureFactory() {
        return captureFactory;
    }

    /** The capture device of the running preview, or null. */
    public static synchronized ZegoVideoCaptureDevice getCaptureDevice() {
        return capture;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "startPreview":
                    result.success(startPreview());
                    break;
                case "stopPreview":
                    stopPreview();
                    result.success(true);
                    break;
                // Every other call gets notImplemented here, unlike the real plugin, which serves
                // the engine's whole API.
                default:
                    result.notImplemented();
            }
        });
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    private static synchronized boolean startPreview() {
        stopPreview();
        if (filterFactory != null) {
            filter = filterFactory.create();
            filter.allocateAndStart();
        }
        if (captureFactory != null) {
            capture = captureFactory.create("front");
            capture.allocateAndStart();
        }
        return true;
    }

    private static synchronized void stopPreview() {
        if (filter != null) {
            filter.stopAndDeAllocate();
            filterFactory.destroy(filter);
            filter = null;
        }
        if (capture != null) {
            capture.stopAndDeAllocate();
            captureFactory.destroy(capture);
            capture = null;
        }
    }
}
