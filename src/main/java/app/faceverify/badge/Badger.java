package app.faceverify.badge;

import android.content.Context;

import java.util.List;

/**
 * Sets the app icon's badge on one family of home launchers.
 */
public interface Badger {
    /** The package names of the launchers this badger serves. */
    List<String> getSupportedPackages();

    /** Shows count on the app icon; false when the launcher could not be told. */
    boolean setBadgeCount(Context context, int count);
}
