// Stand-in for the Zego live-streaming SDK's capture device type (an engine, not rebuilt).
package com.zego.zegoavkit2;

public abstract class ZegoVideoCaptureDevice {
    private boolean capturing;

    public void allocateAndStart() {
        capturing = true;
    }

    public void stopAndDeAllocate() {
        capturing = false;
    }

    public boolean isCapturing() {
        return capturing;
    }
}
