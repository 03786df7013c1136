// Stand-in for the Zego live-streaming SDK's video filter type (an engine, not rebuilt).
package com.zego.zegoavkit2.videofilter;

public abstract class ZegoVideoFilter {
    private boolean running;

    public void allocateAndStart() {
        running = true;
    }

    public void stopAndDeAllocate() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
