/*
 * Finds the activity that the launcher starts for this app; every badger names it so the home
 * screen can find the right icon.
 */
package app.faceverify.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/** The app's own launcher activity, whose icon carries the badge. */
final class LauncherComponent {
    private LauncherComponent() {
    }

    static ComponentName of(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return launch == null ? null : launch.getComponent();
    }
}
