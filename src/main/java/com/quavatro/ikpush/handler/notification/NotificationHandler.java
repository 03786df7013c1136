/*
 * Parses a tapped notification's JSON and passes its type and link to whichever listener
 * PushFacade holds at that moment, logging each step.
 */
package com.quavatro.ikpush.handler.notification;

import android.content.Context;

import com.quavatro.ikpush.PushFacade;
import com.quavatro.ikpush.PushListener;
import com.quavatro.ingkee.logger.IKLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tapped push notification: its payload, JSON {"type": message type, "link": deep link}, goes
 * to the push listener.
 */
public final class NotificationHandler {
    private static final String TAG = "NotificationHandler";

    private NotificationHandler() {
    }

    public static void handle(Context context, int pushType, String data) {
        PushListener listener = PushFacade.getInstance().getPushListener();
        try {
            JSONObject payload = new JSONObject(data);
            // A missing "type" gives -1 and a missing "link" gives null, so the listener still
            // hears about payloads with only one of them.
            int msgType = payload.optInt("type", -1);
            String link = payload.optString("link", null);
            IKLog.i(TAG, "push " + pushType + " type " + msgType + " link " + link);
            if (listener != null) {
                listener.onNotification(context, msgType, link);
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged; the listener is not called.
            IKLog.e(TAG, "bad push payload from " + pushType + ": " + data);
        }
    }
}
