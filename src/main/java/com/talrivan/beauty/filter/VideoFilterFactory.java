package com.talrivan.beauty.filter;

import android.content.Context;

import com.zego.zegoavkit2.videofilter.ZegoVideoFilter;
import com.zego.zegoavkit2.videofilter.ZegoVideoFilterFactory;

/**
 * The live-streaming engine's external filter factory: it makes the beauty filter when the engine
 * asks for one, and keeps it for BeautyManager.
 */
public class VideoFilterFactory extends ZegoVideoFilterFactory {
    private VideoFilterGLTex2D filter;

    /** BeautyManager hands in the app context; the filter made here does not keep it. */
    public VideoFilterFactory(Context context) {
    }

    @Override
    public synchronized ZegoVideoFilter create() {
        filter = new VideoFilterGLTex2D();
        return filter;
    }

    @Override
    public synchronized void destroy(ZegoVideoFilter destroyed) {
        if (destroyed == filter) {
            filter = null;
        }
    }

    /** The filter that the engine is using; null before it has asked for one. */
    public synchronized VideoFilterGLTex2D getFilter() {
        return filter;
    }
}
