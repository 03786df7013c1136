/*
 * Reads the application's manifest meta-data through the package manager, for callers that look up
 * values stored there.
 */
package com.quavatro.ikpush.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class PushUtils {
    private PushUtils() {
    }

    /** The application's manifest meta-data; null when it has none or can't be read. */
    public static Bundle getMetaData(Context context) {
        try {
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // The checked exception becomes a null return, the same answer as an app with no
            // meta-data.
            return null;
        }
    }
}
