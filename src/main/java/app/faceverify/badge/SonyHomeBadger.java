/*
 * Tells Sony's home screen the count through a broadcast that names the app's launcher activity.
 * Every extra key is the EXTRA prefix with a suffix appended.
 */
package app.faceverify.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

/**
 * Sony's home launchers: the badge goes in the com.sonyericsson.home.action.UPDATE_BADGE
 * broadcast, shown while the count is above 0.
 */
public class SonyHomeBadger implements Badger {
    public static final String ACTION = "com.sonyericsson.home.action.UPDATE_BADGE";
    private static final String EXTRA = "com.sonyericsson.home.intent.extra.badge.";

    public SonyHomeBadger() {
    }

    @Override
    public List<String> getSupportedPackages() {
        return Arrays.asList("com.sonyericsson.home", "com.sonymobile.home");
    }

    @Override
    public boolean setBadgeCount(Context context, int count) {
        ComponentName launcher = LauncherComponent.of(context);
        if (launcher == null) {
            return false;
        }
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA + "ACTIVITY_NAME", launcher.getClassName());
        intent.putExtra(EXTRA + "PACKAGE_NAME", launcher.getPackageName());
        // The count goes as text. A count of 3 sends "3" with SHOW_MESSAGE true, while 0 or a
        // negative count still sends its text but with SHOW_MESSAGE false.
        intent.putExtra(EXTRA + "MESSAGE", String.valueOf(count));
        intent.putExtra(EXTRA + "SHOW_MESSAGE", count > 0);
        context.sendBroadcast(intent);
        // True only means the broadcast left; no answer comes back from the launcher.
        return true;
    }
}
