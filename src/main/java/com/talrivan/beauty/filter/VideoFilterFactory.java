/*
 * Each time the engine calls create, a new beauty filter is built and remembered, so getFilter can
 * hand out the one in use; destroy forgets it only if it is that same filter. The filter is built
 * with this factory, which as OnEffectsNativeSetupListener forwards onEffectsNativeSetup to
 * BeautyManager.refreshBeautyParams. The three accessors share one monitor, so a caller on another
 * thread sees either the old filter or the new one.
 */
package com.talrivan.beauty.filter;

import android.content.Context;

import com.zego.zegoavkit2.videofilter.ZegoVideoFilter;
import com.zego.zegoavkit2.videofilter.ZegoVideoFilterFactory;

/**
 * The live-streaming engine's external filter factory: it makes the beauty filter when the engine
 * asks for one, and keeps it for BeautyManager. Once the filter has started, the stored values are
 * replayed to it.
 */
public class VideoFilterFactory extends ZegoVideoFilterFactory implements OnEffectsNativeSetupListener {
    private VideoFilterGLTex2D filter;

    /** BeautyManager hands in the app context; the filter made here does not keep it. */
    public VideoFilterFactory(Context context) {
    }

    @Override
    public synchronized ZegoVideoFilter create() {
        filter = new VideoFilterGLTex2D(this);
        return filter;
    }

    @Override
    public synchronized void destroy(ZegoVideoFilter destroyed) {
        // If an older filter is destroyed after a newer one was created, the identity check leaves
        // the newer filter in place.
        if (destroyed == filter) {
            filter = null;
        }
    }

    @Override
    public void onEffectsNativeSetup() {
        BeautyManager.getInstance().refreshBeautyParams();
    }

    /** The filter that the engine is using; null before it has asked for one. */
    public synchronized VideoFilterGLTex2D getFilter() {
        return filter;
    }
}
