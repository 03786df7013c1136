/*
 * Holds the Application in a static field so code without a Context can reach it. setAppContext
 * must run before any getter, since getPackageManager dereferences the field.
 */
package com.quavatro.ingkee.base.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The running Application, set once at start.
 */
public final class GlobalContext {
    private static Application sApplication;

    private GlobalContext() {
    }

    public static void setAppContext(Application application) {
        sApplication = application;
    }

    public static Context getAppContext() {
        return sApplication;
    }

    public static PackageManager getPackageManager() {
        return sApplication.getPackageManager();
    }
}
