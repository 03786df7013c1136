/*
 * Device checks: the ROM test asks BuildProps, and isEqualOrOverOreo is true from API 26 upward.
 */
package com.talrivan.videocall.permission.rom;

import android.os.Build;

import com.quavatro.ikpush.utils.BuildProps;

public final class RomUtils {
    private RomUtils() {
    }

    public static boolean checkIsVivoRom() {
        return BuildProps.isVivo();
    }

    public static boolean isEqualOrOverOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
