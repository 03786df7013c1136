/*
 * Sets the badge by calling the Huawei launcher's settings provider with the launcher activity's
 * package and class and the count. Unlike the broadcast badgers, it can report failure, because
 * the provider call throws when it cannot go through.
 */
package app.faceverify.badge;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

/**
 * Huawei and Honor home launchers: the badge is set through the launcher's settings provider,
 * with its change_badge call.
 */
public class HuaweiHomeBadger implements Badger {
    public static final Uri BADGE_URI = Uri.parse("content://com.huawei.android.launcher.settings/badge/");

    public HuaweiHomeBadger() {
    }

    @Override
    public List<String> getSupportedPackages() {
        return Arrays.asList("com.huawei.android.launcher", "com.hihonor.android.launcher");
    }

    @Override
    public boolean setBadgeCount(Context context, int count) {
        ComponentName launcher = LauncherComponent.of(context);
        // Without a launcher activity there is no icon to badge, so no call is made.
        if (launcher == null) {
            return false;
        }
        Bundle extras = new Bundle();
        extras.putString("package", launcher.getPackageName());
        extras.putString("class", launcher.getClassName());
        extras.putInt("badgenumber", count);
        try {
            context.getContentResolver().call(BADGE_URI, "change_badge", null, extras);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
