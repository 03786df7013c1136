/*
 * Receives vendor pushes; from NotificationHandler, msgType is -1 when the payload has no type,
 * and link may be null.
 */
package com.quavatro.ikpush;

import android.content.Context;

import org.json.JSONObject;

/**
 * Hears pushes: onReceive for a message's payload, onNotification for a tapped notification.
 */
public interface PushListener {
    void onReceive(Context context, int msgType, JSONObject params);

    void onNotification(Context context, int msgType, String link);
}
