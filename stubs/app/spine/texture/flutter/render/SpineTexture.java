// Stand-in for the Spine animation renderer (a renderer, not rebuilt): it draws nothing on its
// texture; each animation that it is told to play completes at once, on the main thread, and is
// reported with its source through the completion listener.
package app.spine.texture.flutter.render;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import io.flutter.view.TextureRegistry;

public class SpineTexture {
    private final TextureRegistry.SurfaceTextureEntry textureEntry;
    private final OnAnimationCompleteListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean released;

    public SpineTexture(Activity activity, TextureRegistry.SurfaceTextureEntry textureEntry, OnAnimationCompleteListener listener) {
        this.textureEntry = textureEntry;
        this.listener = listener;
    }

    public void playUrl(String url, String senderAvatar, String receiveAvatar) {
        play(url);
    }

    public void playPath(String path, String senderAvatar, String receiveAvatar) {
        play(path);
    }

    public void playAsset(String asset, String senderAvatar, String receiveAvatar) {
        play(asset);
    }

    /** Drops animations that have not completed yet. */
    public void handleStop() {
        handler.removeCallbacksAndMessages(null);
    }

    public void releaseTexture() {
        handleStop();
        if (!released) {
            released = true;
            textureEntry.release();
        }
    }

    private void play(String source) {
        if (!released) {
            handler.post(() -> listener.onComplete(source));
        }
    }

    public interface OnAnimationCompleteListener {
        void onComplete(String animation);
    }
}
