// Stand-in for Flutter's PluginRegistry callbacks and v1 Registrar (the engine is a host, not rebuilt).
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * This Registrar keeps five methods; Flutter's also offers textures, asset lookup, and
 * activity-result and new-intent listeners.
 */
public interface PluginRegistry {

    /** What a v1 registerWith(Registrar) plugin is handed. */
    interface Registrar {
        BinaryMessenger messenger();

        Context context();

        Context activeContext();

        Activity activity();

        Registrar addRequestPermissionsResultListener(RequestPermissionsResultListener listener);
    }

    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    interface NewIntentListener {
        boolean onNewIntent(Intent intent);
    }
}
