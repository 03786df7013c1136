/*
 * Exposes Spine animation playback to Flutter over the "spine.texture" method channel, drawing
 * each animation into a Flutter texture. Dart calls create, then play, stop and release with the
 * returned id, and onMethodCall routes each to a handler that looks the SpineTexture up in
 * spineTextures by that id. Engine attachment supplies the channel and texture registry, and
 * activity attachment supplies the Activity; create fails until both are present. A finished
 * animation is reported back to Dart as animationDidComplete, and losing the activity releases
 * every texture.
 */
package app.spine.texture.plugin;

import app.spine.texture.flutter.render.SpineTexture;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.util.LongSparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quavatro.ingkee.logger.IKLog;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.view.TextureRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * 播放画布层相关类
 */
public class SpineTexturePlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * Keyed by the Flutter texture id handed out by create; because handleCreate empties it first,
     * it holds at most one entry after any create.
     */
    public final LongSparseArray<SpineTexture> spineTextures = new LongSparseArray<>();
    public MethodChannel channel;
    @Nullable
    public ActivityPluginBinding activityBinding;
    @Nullable
    public FlutterPluginBinding flutterPluginBinding;

    /**
     * Frees each texture's resources before the entries are dropped, so no SpineTexture stays live
     * once the map is empty. Runs before every create and when the activity detaches.
     */
    public final void releaseAll() {
        for (int i = 0; i < spineTextures.size(); i++) {
            SpineTexture spineTexture = spineTextures.valueAt(i);
            spineTexture.releaseTexture();
        }
        spineTextures.clear();
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        IKLog.i(TAG, String.format("onMethodCall: %s", call.method));
        switch (call.method) {
            case "create":
                handleCreate(call, result);
                break;
            case "play":
                handlePlay(call, result);
                break;
            case "stop":
                handleStop(call, result);
                break;
            case "release":
                releaseTexture(call, result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Nullable
    public final SpineTexture getSpineItem(@NonNull MethodCall call) {
        // The id comes from Dart as an Integer and is widened to the long key that handleCreate
        // stored.
        Integer id = call.argument("id");
        SpineTexture spineTexture = spineTextures.get(id);
        IKLog.i(TAG, String.format("getSpineItem: id = %d, spineTexture = %s, mSpineTextures size = %d", id, spineTexture, spineTextures.size()));
        return spineTexture;
    }

    public final void releaseTexture(@NonNull MethodCall call, @NonNull Result result) {
        SpineTexture spineTexture = getSpineItem(call);
        if (spineTexture == null) {
            result.error("handleRelease", "not found", null);
            return;
        }
        spineTexture.releaseTexture();
        // The entry is removed only after its resources are released; later calls with this id
        // then answer "not found".
        Integer id = call.argument("id");
        spineTextures.remove(id);
        result.success("");
    }

    public final void handleStop(@NonNull MethodCall call, @NonNull Result result) {
        SpineTexture spineTexture = getSpineItem(call);
        if (spineTexture == null) {
            result.error("handleStop", "not found", null);
            return;
        }
        spineTexture.handleStop();
        result.success("");
    }

    public final void handlePlay(@NonNull MethodCall call, @NonNull Result result) {
        SpineTexture spineTexture = getSpineItem(call);
        if (spineTexture == null) {
            result.error("handlePlay", "not found", null);
            return;
        }
        // Sources are tried in the order url, path, asset, and the first non-empty one wins: with
        // both url and asset set, only playUrl runs. If all three are empty, no play method is
        // called but success is still returned.
        String url = call.argument("url");
        String path = call.argument("path");
        String asset = call.argument("asset");
        String senderAvatar = call.argument("sender_avatar");
        String receiveAvatar = call.argument("receive_avatar");
        if (!TextUtils.isEmpty(url)) {
            spineTexture.playUrl(url, senderAvatar, receiveAvatar);
        } else if (!TextUtils.isEmpty(path)) {
            spineTexture.playPath(path, senderAvatar, receiveAvatar);
        } else if (!TextUtils.isEmpty(asset)) {
            spineTexture.playAsset(asset, senderAvatar, receiveAvatar);
        }
        result.success("");
    }

    public final void handleCreate(@NonNull MethodCall call, @NonNull Result result) {
        // The Activity is needed to build the SpineTexture and the registry to create its surface,
        // so both bindings must be present.
        if (activityBinding == null || flutterPluginBinding == null) {
            result.error("handleCreate", "not attached", null);
            return;
        }
        // Any previous animation is released first, so this plugin keeps only one texture live at
        // a time.
        releaseAll();
        Activity activity = activityBinding.getActivity();
        // 创建纹理对象
        TextureRegistry.SurfaceTextureEntry textureEntry = flutterPluginBinding.getTextureRegistry().createSurfaceTexture();
        SurfaceTexture texture = textureEntry.surfaceTexture();
        // The buffer size is fixed here; no size argument from the call is read.
        int DESIGN_WIDTH = 720;
        int DESIGN_HEIGHT = 1080;
        texture.setDefaultBufferSize(DESIGN_WIDTH, DESIGN_HEIGHT);
        long id = textureEntry.id();
        IKLog.i(TAG, String.format("handleCreate: id = %d, texture = %s", id, textureEntry));
        // The callback captures this texture's id so Dart can tell which texture finished; if the
        // channel has been detached, the notice is dropped.
        SpineTexture spineTexture = new SpineTexture(activity, textureEntry, animation -> {
            if (channel != null) {
                Map<String, Object> params = new HashMap<>();
                params.put("path", animation);
                params.put("id", id);
                channel.invokeMethod("animationDidComplete", params);
            }
        });
        spineTextures.put(id, spineTexture);
        IKLog.i(TAG, "handleCreate: spineTexture = " + spineTexture);
        // Dart receives the id inside a map and must send it back as "id" in play, stop and
        // release.
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        result.success(params);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        this.flutterPluginBinding = binding;
        // The null check keeps a repeated attach from creating a second channel.
        if (channel == null) {
            String METHOD_CHANNEL = "spine.texture";
            channel = new MethodChannel(binding.getBinaryMessenger(), METHOD_CHANNEL);
            channel.setMethodCallHandler(this);
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        if (channel != null) {
            // Removing the handler stops further calls from reaching this instance; textures are
            // not released here but on activity detach.
            channel.setMethodCallHandler(null);
            channel = null;
        }
        this.flutterPluginBinding = null;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        this.activityBinding = binding;
    }

    /**
     * Left empty so the binding and textures survive a configuration change; the reattach callback
     * then swaps in the new binding.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        this.activityBinding = binding;
    }

    @Override
    public void onDetachedFromActivity() {
        // Clearing the binding makes later create calls fail with "not attached".
        this.activityBinding = null;
        releaseAll();
    }

    private final static String TAG = "SpineTexturePlugin";
}
