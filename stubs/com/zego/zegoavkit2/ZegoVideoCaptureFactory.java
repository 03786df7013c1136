// Stand-in for the Zego live-streaming SDK's external capture factory type (an engine, not rebuilt).
package com.zego.zegoavkit2;

public abstract class ZegoVideoCaptureFactory {
    public abstract ZegoVideoCaptureDevice create(String deviceId);

    public abstract void destroy(ZegoVideoCaptureDevice device);
}
