package com.talrivan.cupid.security;

import android.app.Application;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

/**
 * On a change to the developer-options or USB-debugging global setting, this observer re-reads
 * that setting from the application's content resolver, with 0 as the default. Changes to any
 * other URI are ignored.
 */
class CustomContentObserver extends ContentObserver {

    Application application;

    public CustomContentObserver(Handler handler) {
        super(handler);
    }

    /**
     * Only this constructor sets application, which onChange needs once a URI matches.
     */
    public CustomContentObserver(Application application, Handler handler) {
        super(handler);
        this.application = application;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        // Compares against the same setting URIs that DevCheck registers this observer for.
        if (uri.equals(Settings.Global.getUriFor(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED))) {
            Settings.Secure.getInt(application.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        } else if (uri.equals(Settings.Global.getUriFor(Settings.Global.ADB_ENABLED))) {
            Settings.Secure.getInt(application.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        }
    }
}
