// Stand-in for Flutter's PlatformPlugin (the engine is a host, not rebuilt): it serves the
// platform channel's clipboard calls from the activity's ClipboardManager. The private fields
// activity, platformChannel, currentTheme and mPlatformMessageHandler are reached by reflection.
package io.flutter.plugin.platform;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;

public class PlatformPlugin {
    private Activity activity;
    private PlatformChannel platformChannel;
    private PlatformChannel.SystemChromeStyle currentTheme;
    private PlatformChannel.PlatformMessageHandler mPlatformMessageHandler =
            new PlatformChannel.PlatformMessageHandler() {
                @Override
                public CharSequence getClipboardData(PlatformChannel.ClipboardContentFormat format) {
                    // A SecurityException from reading the clipboard propagates here; Flutter
                    // catches it and returns null.
                    ClipData clip = clipboard().getPrimaryClip();
                    if (clip == null || clip.getItemCount() == 0) {
                        return null;
                    }
                    return clip.getItemAt(0).coerceToText(activity);
                }

                @Override
                public void setClipboardData(String text) {
                    clipboard().setPrimaryClip(ClipData.newPlainText("text label?", text));
                }

                @Override
                public boolean clipboardHasStrings() {
                    // Any primary clip counts here; Flutter answers true only when the clip's
                    // description has a text MIME type.
                    return clipboard().hasPrimaryClip();
                }
            };

    public PlatformPlugin(Activity activity, PlatformChannel platformChannel) {
        this.activity = activity;
        this.platformChannel = platformChannel;
        platformChannel.setPlatformMessageHandler(mPlatformMessageHandler);
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }
}
