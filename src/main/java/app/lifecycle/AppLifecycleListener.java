/*
 * Callbacks around application creation, moving between foreground and background, and exit.
 */
package app.lifecycle;

import android.app.Application;

public interface AppLifecycleListener {
    void beforeAppCreate(Application application);

    void afterAppCreate(Application application);

    void onAppForeground();

    void onAppBackground();

    void onAppExit();
}
