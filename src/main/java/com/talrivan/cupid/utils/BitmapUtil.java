/*
 * Decodes an image file and rotates it by the degrees that ExifReader reports for the same path.
 * The file is decoded at full size.
 */
package com.talrivan.cupid.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;

import com.quavatro.ingkee.base.utils.bitmap.ExifReader;

public final class BitmapUtil {
    private BitmapUtil() {
    }

    /**
     * Decodes a local image file, turned upright by its EXIF orientation. Null when the path is
     * empty or the file can't be decoded.
     */
    public static Bitmap getLargeIcon(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        // A return of 0 means no rotation is needed, so the decoded bitmap is returned as it is.
        int degrees = ExifReader.getRotationForImage(path);
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Example: a 4000×3000 image with a 90-degree tag comes back as 3000×4000; filter set to
        // true smooths the rotated pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
