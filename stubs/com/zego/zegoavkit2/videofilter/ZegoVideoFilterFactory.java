// Stand-in for the Zego live-streaming SDK's external filter factory type (an engine, not rebuilt).
package com.zego.zegoavkit2.videofilter;

public abstract class ZegoVideoFilterFactory {
    /** The engine asks for a filter when a preview or stream starts. */
    public abstract ZegoVideoFilter create();

    /** The engine hands the filter back when it no longer needs it. */
    public abstract void destroy(ZegoVideoFilter filter);
}
