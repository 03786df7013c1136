/*
 * Declares Java bindings to the ikcveffects native library, where all of the work runs. init takes
 * a context, license path, image size and asset manager and returns an int. Most other calls take
 * an int frame first. Listeners are registered with a bit mask, and face detection is set up with
 * a config that carries its listener.
 */
package com.quavatro.inke.effects;

import android.content.res.AssetManager;

public class EffectsNative {

    public static native int checkLicense(String license);

    public static native int init(Object context, String licensePath, int imageWidth, int imageHeight, AssetManager mgr);

    public static native void uninit(int frame);

    /**
     * Takes height before width, the reverse of resize's width, height order.
     */
    public static native void setOutput(int frame, int height, int width, int pixfmt);

    public static native void resize(int frame, int width, int height);

    public static native void addListener(int frame, IKCVEffectsListener listener, int MASK);

    public static native void initDetector(int frame, String license, int modelFlag, FaceDetectorConfig config);

    public static native int process(int frame, int textureId, float[] matrix,
                                     long timestampNs);

    public static native void updateFrameData(int frame, int processId);

    public static native void applyEffectParam(int frame, int type, boolean enable, String id, int frameRate);

    public static native void detect(int frame, byte nv21Data[], int height, int width, int pixfmt, int needFlip, int rotate,
                                     boolean useGPU, long timestampNs);

    public static native void glReadPixels(int textureId, int type, int image, int imageWidth, int imageHeight, int timestampNs);

    //gesture
    public static native void handdetectorInit(String licensePath, int version);

    /**
     * Each value is a distinct power of two, so the values can be OR-ed into one mask.
     */
    public static int IKCV_INFER_MASK_GUESTURE = 1;
    public static int IKCV_INFER_MASK_SEGMENT = 2;
    public static int IKCV_INFER_MASK_FACEDETECT = 4;
    public static int IKCV_INFER_MASK_FACEALIMENT = 8;

    public  static class FaceDetectorConfig {
        public IKCVFaceDetectListener detectListener;

        public FaceDetectorConfig(IKCVFaceDetectListener listener) {
            detectListener = listener;
        }
    }

    public enum frameRotate {
        CLOCK_ROTATE_0,
        CLOCK_ROTATE_90,
        CLOCK_ROTATE_180,
        CLOCK_ROTATE_270,
    }

    static {
        // Runs once at class initialization, so the library is loaded before any native method
        // here can be called.
        System.loadLibrary("ikcveffects");
    }
}
