/*
 * Broadcasts the badge count for the app's launcher activity to Launcher3-based home screens. The
 * count travels with the package and class of the activity that LauncherComponent finds, so the
 * launcher can match it to an icon.
 */
package app.faceverify.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

/**
 * Stock home launchers (AOSP Launcher3 and the launchers built on it): the badge count goes in the
 * android.intent.action.BADGE_COUNT_UPDATE broadcast.
 */
public class HomeLauncherBadger implements Badger {
    public static final String ACTION = "android.intent.action.BADGE_COUNT_UPDATE";

    public HomeLauncherBadger() {
    }

    @Override
    public List<String> getSupportedPackages() {
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries from it.
        return Arrays.asList("com.android.launcher", "com.android.launcher3", "com.google.android.apps.nexuslauncher");
    }

    @Override
    public boolean setBadgeCount(Context context, int count) {
        ComponentName launcher = LauncherComponent.of(context);
        if (launcher == null) {
            return false;
        }
        Intent intent = new Intent(ACTION);
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", launcher.getPackageName());
        intent.putExtra("badge_count_class_name", launcher.getClassName());
        // Returns true once the broadcast is sent, whether or not any launcher receives it.
        context.sendBroadcast(intent);
        return true;
    }
}
