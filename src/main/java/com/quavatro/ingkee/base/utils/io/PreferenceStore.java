/*
 * Wraps one SharedPreferences file, "preference_store", behind small typed handles. Each handle
 * looks the file up through GlobalContext on every get and set, so GlobalContext must be set
 * before the first access.
 */
package com.quavatro.ingkee.base.utils.io;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavatro.ingkee.base.utils.GlobalContext;

/**
 * Typed values kept in the app's SharedPreferences. A store only reaches the preferences when it
 * is read or written, so it can be made before the application has started.
 */
public final class PreferenceStore {
    private static final String PREFERENCES_NAME = "preference_store";

    private PreferenceStore() {
    }

    public static BooleanStore ofBoolean(String key, boolean defaultValue) {
        return new BooleanStore(key, defaultValue);
    }

    private static SharedPreferences preferences() {
        return GlobalContext.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static final class BooleanStore {
        private final String key;
        /**
         * Returned by get whenever the key has never been written.
         */
        private final boolean defaultValue;

        BooleanStore(String key, boolean defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public boolean get() {
            return preferences().getBoolean(key, defaultValue);
        }

        public void set(boolean value) {
            // apply updates the in-memory value at once, so an immediate get sees it, and writes
            // it to disk in the background.
            preferences().edit().putBoolean(key, value).apply();
        }
    }
}
