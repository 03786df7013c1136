/*
 * Supplies app-wide settings and services: a debug flag, the Application, a token URL, a shared
 * scheduler and WatchMan configuration.
 */
package app.env;

import android.app.Application;

import com.netease.mobsec.WatchManConf;

import java.util.concurrent.ScheduledExecutorService;

public interface AppEnvironment {
    boolean isDebug();

    Application getApplication();

    String getTokenUrl();

    ScheduledExecutorService getScheduler();

    WatchManConf getWatchManConf();
}
