/*
 * Reads the EXIF orientation tag of an image file and turns it into a clockwise rotation of 0, 90,
 * 180 or 270 degrees. Both public methods give the same mapping. A missing tag counts as
 * ORIENTATION_NORMAL and gives 0, as do the flip and transpose orientations.
 */
package com.quavatro.ingkee.base.utils.bitmap;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * 图片的Exif信息读取，主要用来读取图片的旋转角度
 */
public class ExifReader {

    /**
     * Only holds static helpers, so it is never instantiated.
     */
    private ExifReader() {
    }

    /**
     * @param absFilePath 图片的绝对路径
     * @return 图片的旋转角度
     */
    public static int getRotationForImage(String absFilePath) {
        int degrees;

        try {
            ExifInterface exif = new ExifInterface(absFilePath);
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            degrees = (int) exifOrientationToDegrees(rotation);
        } catch (Exception e) {
            e.printStackTrace();
            degrees = 0;
        }
        return degrees;
    }

    /**
     * 读取图片的旋转度
     *
     * @param path 图片绝对路径
     * @return 图片的旋转角度
     */
    public static int readPictureDegree(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int rotate = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // For example, ORIENTATION_ROTATE_180 gives 180, while ORIENTATION_FLIP_HORIZONTAL
            // falls to default and stays 0.
            switch (rotate) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;

                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return degree;
    }

    /**
     * The nested ternary gives the same mapping as the switch in readPictureDegree, as a float
     * that the caller casts back to int.
     */
    private static float exifOrientationToDegrees(int rotation) {
        return rotation == ExifInterface.ORIENTATION_ROTATE_90 ? 90.0F
                : (rotation == ExifInterface.ORIENTATION_ROTATE_180 ? 180.0F
                : (rotation == ExifInterface.ORIENTATION_ROTATE_270 ? 270.0F : 0.0F));
    }

}
