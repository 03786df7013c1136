/*
 * Reads whether developer options and USB debugging are turned on, and can register or remove one
 * CustomContentObserver on both settings. Each check method returns true only when the stored
 * value is exactly 1. A missing setting defaults to 0, and every other value or any exception
 * gives false. initCheck has to run before disposeCheck, which unregisters the observer held in
 * the shared static field.
 */
package com.talrivan.cupid.security;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.provider.Settings;

public class DevCheck {

    /**
     * There is one shared observer. Calling initCheck twice replaces this field, and disposeCheck
     * then unregisters only the latest observer.
     */
    private static CustomContentObserver customContentObserver;

    /**
     * 初始化监听开发者权限的监听
     */
    private static void initCheck(Application application) {
        try {

            ContentResolver contentResolver = application.getContentResolver();
            // new Handler() binds to the calling thread's looper. On a thread without one it
            // throws, and the catch below swallows that, leaving nothing registered.
            customContentObserver = new CustomContentObserver(application, new Handler());
            // notifyForDescendants is true, so changes under each setting's URI are reported as
            // well.
            contentResolver.registerContentObserver(Settings.Global.getUriFor(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED), true, customContentObserver);
            contentResolver.registerContentObserver(Settings.Global.getUriFor(Settings.Global.ADB_ENABLED), true, customContentObserver);
        } catch (Exception e) {

        }
    }

    /**
     * 取消监听开发者权限的监听
     */
    private static void disposeCheck(Application application) {
        try {
            ContentResolver contentResolver = application.getContentResolver();
            contentResolver.unregisterContentObserver(customContentObserver);
        } catch (Exception e) {

        }
    }

    /**
     * 检查手机开发者权限
     *
     * @param context 上下文
     * @return true: 代表开发者权限已开启 false: 代表手机未开启开发者权限
     */
    public static boolean checkDevelopment(Context context) {
        try {
            // Only 1 counts as enabled. For example, a stored 2 returns false.
            int result = Settings.Secure.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
            if (result == 1) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * 检测手机USB调试权限是否开启
     *
     * @param context 上下文
     * @return true: 代表USB调试已开启 false: 代表手机未开启USB调试
     */
    public static boolean checkAdb(Context context) {
        try {
            int result = Settings.Secure.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
            if (result == 1) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

}
