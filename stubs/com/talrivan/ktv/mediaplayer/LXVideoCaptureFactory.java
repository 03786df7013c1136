// Stand-in for the KTV capture factory (a capture device, not rebuilt): it gives the engine a
// capture device that starts and stops.
package com.talrivan.ktv.mediaplayer;

import com.zego.zegoavkit2.ZegoVideoCaptureDevice;
import com.zego.zegoavkit2.ZegoVideoCaptureFactory;

public class LXVideoCaptureFactory extends ZegoVideoCaptureFactory {
    @Override
    public ZegoVideoCaptureDevice create(String deviceId) {
        return new ZegoVideoCaptureDevice() {
        };
    }

    @Override
    public void destroy(ZegoVideoCaptureDevice device) {
        device.stopAndDeAllocate();
    }
}
