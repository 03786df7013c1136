/*
 * Selects a launcher badge implementation by querying which activities handle the home intent,
 * then picking the first registered Badger class whose supported packages include one of those
 * launcher packages. initBadger must run before setBadgeCount, which returns false while no badger
 * has been chosen. A shared instance is created lazily through the nested holder class on the
 * first getInstance call.
 */
package app.faceverify.badge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class BadgeManager {
    public final List<Class<? extends Badger>> badgerClasses;

    public Badger currentBadger;

    public static BadgeManager getInstance() {
        return BadgeManagerHolder.instance;
    }

    public BadgeManager() {
        badgerClasses = new LinkedList<>();
        badgerClasses.add(HomeLauncherBadger.class);
        badgerClasses.add(SonyHomeBadger.class);
        badgerClasses.add(HuaweiHomeBadger.class);
    }

    public void initBadger(Context context) {
        Intent intent = new Intent(
                Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolves = pm.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);

        // Pick the first badger that supports any of the installed home launchers
        loop:
        for (ResolveInfo resolve : resolves) {
            String currentHomePackage = resolve.activityInfo.packageName;
            Log.i("BadgeManager", "initBadger: currentHomePackage = " + currentHomePackage);

            // The outer loop runs over launchers, so the package manager's launcher order outranks
            // this class order. Class order only decides ties within one launcher.
            for (Class<? extends Badger> b : badgerClasses) {
                Badger badger;
                try {
                    // newInstance needs an accessible no-argument constructor. A class that fails
                    // to instantiate is skipped, and a fresh instance is built for each launcher
                    // and class pair.
                    badger = b.newInstance();
                } catch (Exception e) {
                    badger = null;
                }

                if (badger == null) continue;

                if (badger.getSupportedPackages().contains(currentHomePackage)) {
                    // The labeled break ends both loops at the first match. If nothing matches,
                    // currentBadger keeps its previous value, which is null before any match.
                    currentBadger = badger;
                    break loop;
                }
            }
        }
    }

    public boolean setBadgeCount(Context context, int count) {
        if (currentBadger == null)
            return false;

        return currentBadger.setBadgeCount(context, count);
    }

    public static class BadgeManagerHolder {
        public static final BadgeManager instance = new BadgeManager();
    }
}
