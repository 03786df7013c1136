// Stand-in for the GL beauty renderer (a renderer, not rebuilt): it records each command that it
// is given, in order, and logs it under its class name while it runs in the engine; it tells its
// setup listener once it has started.
package com.talrivan.beauty.filter;

import android.content.Context;
import android.util.Log;

import com.zego.zegoavkit2.videofilter.ZegoVideoFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoFilterGLTex2D extends ZegoVideoFilter {
    private final List<Command> commands = new ArrayList<>();
    private final OnEffectsNativeSetupListener setupListener;

    VideoFilterGLTex2D(OnEffectsNativeSetupListener setupListener) {
        this.setupListener = setupListener;
    }

    @Override
    public void allocateAndStart() {
        super.allocateAndStart();
        setupListener.onEffectsNativeSetup();
    }

    /** Where the renderer's beauty resources live. */
    public static String getResourcePath(Context context) {
        return new File(context.getFilesDir(), "beauty_resource").getAbsolutePath();
    }

    public synchronized void applyParams(int code, boolean enable, String json) {
        Command command = new Command(code, enable, json);
        commands.add(command);
        Log.i("VideoFilterGLTex2D", command.toString());
    }

    public synchronized List<Command> getCommands() {
        return new ArrayList<>(commands);
    }

    /** One command as the renderer received it. */
    public static final class Command {
        public final int code;
        public final boolean enable;
        public final String json;

        Command(int code, boolean enable, String json) {
            this.code = code;
            this.enable = enable;
            this.json = json;
        }

        @Override
        public String toString() {
            return code + " " + enable + " " + json;
        }
    }
}
