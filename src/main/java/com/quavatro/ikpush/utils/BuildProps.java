/*
 * Identifies vendor ROMs by matching Build.MANUFACTURER or Build.BRAND, ignoring case.
 */
package com.quavatro.ikpush.utils;

import android.os.Build;

/**
 * Which vendor ROM the device runs, from its Build manufacturer and brand.
 */
public final class BuildProps {
    private BuildProps() {
    }

    public static boolean isXiaomi() {
        return is("xiaomi") || is("redmi");
    }

    public static boolean isVivo() {
        return is("vivo");
    }

    public static boolean isOppo() {
        return is("oppo") || is("realme") || is("oneplus");
    }

    private static boolean is(String vendor) {
        // Either field suffices: a phone with brand "Redmi" counts as Xiaomi even if its
        // manufacturer differs.
        return vendor.equalsIgnoreCase(Build.MANUFACTURER) || vendor.equalsIgnoreCase(Build.BRAND);
    }
}
