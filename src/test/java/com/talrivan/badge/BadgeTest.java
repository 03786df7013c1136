/*
 * Checks that the badge channel only updates the count when a home launcher is installed. Each
 * check starts a fresh engine with every generated plugin registered. The first engine, with no
 * home launcher, answers false even when a count is given. After a launcher3 home activity is
 * added to the package manager, a new engine answers true and broadcasts the count with the
 * launcher activity's class name.
 */
package com.talrivan.badge;

import com.talrivan.cupid.CupidTestRunner;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.talrivan.cupid.LauncherActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugins.GeneratedPluginRegistrant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(CupidTestRunner.class)
public class BadgeTest {
    private static final String CHANNEL = "com.talrivan.cupid/badge";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A new engine per call registers the plugins again, so they see the package manager as it is
     * at that moment.
     */
    private DartExecutor startEngine() {
        FlutterEngine engine = new FlutterEngine(app, null, false, false);
        GeneratedPluginRegistrant.registerWith(engine);
        return engine.getDartExecutor();
    }

    @Test
    public void updateBadgeCountGoesToTheInstalledHomeLauncher() {
        DartExecutor dart = startEngine();
        // A missing count answers false, not an error reply.
        assertEquals(false, dart.call(CHANNEL, "updateBadgeCount", Collections.emptyMap()).value);
        assertEquals(false, dart.call(CHANNEL, "updateBadgeCount", Collections.singletonMap("count", 5)).value);

        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.android.launcher3";
        home.activityInfo.name = "com.android.launcher3.Launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        // A fresh engine is started after the home entry is added, rather than reusing the one
        // that answered false.
        dart = startEngine();
        assertEquals(true, dart.call(CHANNEL, "updateBadgeCount", Collections.singletonMap("count", 5)).value);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast is checked, since earlier ones may come from other code.
        Intent badge = broadcasts.get(broadcasts.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(5, badge.getIntExtra("badge_count", -1));
        // The class name sent is the launcher activity's, not the main screen's.
        assertEquals(LauncherActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
    }
}
