/*
 * Decides whether the app may use location or write external storage, and uses a different test
 * for each platform level. From API 23 on, location is checked as a runtime permission through
 * safePermissionCheck. On API 19 to 22 it reads the location app-op by reflection, where either
 * coarse or fine being allowed is enough. Below API 19 location is reported as granted. Reflection
 * failures inside checkAppOp yield -1 and count as not allowed, while other exceptions from the
 * app-op path fall through to granted.
 */
package com.quavatro.ingkee.location.permission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LocationPermissionUtil {

    /**
     * App-op codes passed straight to checkOp. Coarse is queried first, and fine is queried only
     * when coarse is not allowed.
     */
    private static final int OP_COARSE_LOCATION = 0;
    private static final int OP_FINE_LOCATION = 1;
    private static final String CHECK_OP = "checkOp";

    private static boolean atLeastAndroid23() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private static boolean atLeastAndroid19() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * 判断精确定位权限
     */
    public static boolean hasStrictLocationPermission(Context context) {
        // Below API 23 this check is identical to hasLooseLocationPermission: either app-op being
        // allowed is enough.
        if (!atLeastAndroid23()) {
            if (atLeastAndroid19()) {
                try {
                    return checkAppOp(context, OP_COARSE_LOCATION)
                            == AppOpsManager.MODE_ALLOWED
                            || checkAppOp(context, OP_FINE_LOCATION) == AppOpsManager
                            .MODE_ALLOWED;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Before KitKat there is no app-op service to ask, so location is reported as
                // granted.
                return true;
            }
        } else {
            // On API 23 and above only the fine permission counts, so a coarse-only grant yields
            // false here.
            return safePermissionCheck(context, Manifest.permission
                    .ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        // Reached only when the app-op path threw an exception that checkAppOp does not catch,
        // such as a null service; that case is reported as granted.
        return true;
    }

    /**
     * 判断粗略定位权限
     */
    public static boolean hasLooseLocationPermission(Context context) {
        if (!atLeastAndroid23()) {
            if (atLeastAndroid19()) {
                try {
                    return checkAppOp(context, OP_COARSE_LOCATION)
                            == AppOpsManager.MODE_ALLOWED
                            || checkAppOp(context, OP_FINE_LOCATION) == AppOpsManager
                            .MODE_ALLOWED;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                return true;
            }
        } else {
            // Either runtime permission is enough. Both are queried even when fine is already
            // granted.
            boolean hasPermission = (safePermissionCheck(context, Manifest.permission
                    .ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            boolean hasCoarsePermission = (safePermissionCheck(context, Manifest.permission
                    .ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            return hasPermission || hasCoarsePermission;
        }
        // Same fall-through as the strict check: an uncaught exception from the app-op path counts
        // as granted.
        return true;
    }

    /**
     * 从应用运营管理器里面获取位置权限
     *
     * @return mode, 权限的等级
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static int checkAppOp(Context context, int op) {
        if (atLeastAndroid19()) {
            Object object = context.getSystemService(Context.APP_OPS_SERVICE);
            // The method is looked up on the runtime class of the service object.
            // getDeclaredMethod only finds methods declared on that exact class, not inherited
            // ones.
            Class c = object.getClass();
            try {
                Class[] cArg = new Class[3];
                cArg[0] = int.class;
                cArg[1] = int.class;
                cArg[2] = String.class;
                Method lMethod = c.getDeclaredMethod(CHECK_OP, cArg);
                // Passes the calling UID from Binder and this app's package name, then unboxes the
                // returned Integer as the mode.
                return (Integer) lMethod.invoke(object, op, Binder.getCallingUid(), context
                        .getPackageName());
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        // -1 equals no AppOpsManager mode, so callers comparing against MODE_ALLOWED treat a
        // failed lookup as not allowed.
        return -1;
    }

    public static boolean hasWritePermission(Context context) {
        return safePermissionCheck(context, Manifest.permission
                .WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Wraps ContextCompat.checkSelfPermission so that any exception yields PERMISSION_DENIED
     * instead of propagating.
     */
    public static int safePermissionCheck(Context context, String permission) {
        try {
            return ContextCompat.checkSelfPermission(context, permission);
        } catch (Exception ignored) {
            // Just none granted
        }
        return PackageManager.PERMISSION_DENIED;
    }
}
