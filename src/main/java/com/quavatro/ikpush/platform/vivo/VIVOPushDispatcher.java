/*
 * Opens a push message that the system delivers in an Intent: it logs the message id, closes at
 * once when the "data" extra is empty, and otherwise passes the payload to the notification
 * handler tagged with the vivo push type.
 */
package com.quavatro.ikpush.platform.vivo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;

import com.quavatro.ikpush.handler.notification.NotificationHandler;

public class VIVOPushDispatcher extends Activity {
    private static final String TAG = "VIVOPushDispatcher";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG,"onCreate: ");
        // Window features have to be requested before any content is set, so this comes before
        // anything else is shown.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
        long messageId = intent.getLongExtra("vivo_push_messageId", 0L);
        final String data = intent.getStringExtra("data");
        Log.i(TAG,"onCreate messageId:" + messageId);
        Log.i(TAG,"onCreate data:" + data);
        if (TextUtils.isEmpty(data)) {
            finish();
            return;
        }
        // A Handler made here is bound to this thread's looper, so the runnable runs only after
        // onCreate has returned.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                VIVOPushDispatcher.this.finish();
                NotificationHandler.handle(VIVOPushDispatcher.this, VIVOPushLoader.PUSH_TYPE_VIVO, data);
            }
        });
    }
}
