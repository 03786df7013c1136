/*
 * Holds the push state for the whole process in one synchronized singleton. init must run first:
 * it stores the application and config, creates the notification channel, then picks a loader for
 * vivo or OPPO-family ROMs and registers the device. On other ROMs the loader stays null, and the
 * login and logout calls do nothing. RegisterHelper and NotificationHandler read the config and
 * listener back through getInstance.
 */
package com.quavatro.ikpush;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.quavatro.ikpush.platform.PushLoader;
import com.quavatro.ikpush.platform.oppo.OppoPushLoader;
import com.quavatro.ikpush.platform.vivo.VIVOPushLoader;
import com.quavatro.ikpush.utils.BuildProps;

import java.util.Map;

/**
 * The app's entry to vendor push: picks the loader for the device's ROM and binds its token to
 * the device and to the signed-in user.
 */
public final class PushFacade {
    private static final PushFacade INSTANCE = new PushFacade();
    private Application application;
    private PushConfig config;
    private PushLoader loader;
    private PushListener listener;

    private PushFacade() {
    }

    public static PushFacade getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Application application, PushConfig config) {
        this.application = application;
        this.config = config;
        // The channel is made before the vendor check, so it exists on every ROM, even where no
        // loader runs.
        config.createNotificationChannel((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE));
        // vivo is checked first, so a device matching both tests gets the vivo loader.
        if (BuildProps.isVivo()) {
            loader = new VIVOPushLoader();
        } else if (BuildProps.isOppo()) {
            loader = new OppoPushLoader();
        } else {
            loader = null;
            return;
        }
        loader.init(application);
        // The device token is registered at start, before any user signs in; register adds the uid
        // binding later.
        loader.registerByDeviceId(application);
    }

    public synchronized PushConfig getConfig() {
        return config;
    }

    public synchronized void registerPushListener(PushListener listener) {
        this.listener = listener;
    }

    public synchronized PushListener getPushListener() {
        return listener;
    }

    public synchronized void registerWhenLogin(int uid) {
        if (loader != null) {
            loader.register(application, uid);
        }
    }

    public synchronized void unRegisterWhenLogout(int uid) {
        if (loader != null) {
            loader.unRegister(application, uid);
        }
    }

    /** What the app tells the push library: where to register tokens and who it is. */
    public interface PushConfig {
        String getSmid();

        String getRegisterUrl();

        String getDeviceRegisterUrl();

        void createNotificationChannel(NotificationManager notificationManager);

        String getAppName();

        /** Extra query parameters for the register requests; may be null. */
        Map<String, String> getAtomMap();
    }
}
