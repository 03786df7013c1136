/*
 * Shows a consent dialog on every launch until the user agrees, and saves the agreement in private
 * preferences so later launches go straight on. Three declines close the app's task. Clipboard
 * reading for Flutter is switched on only once consent is known. The "launcher" trace event starts
 * in onCreate and ends only on the path that opens the main screen.
 */
package com.talrivan.cupid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.talrivan.cupid.dialog.PrivacyPolicyDialog;
import com.talrivan.cupid.utils.HookFlutterClipBordUtil;
import com.talrivan.cupid.utils.Tracer;

/**
 * The launcher entry: asks for consent to the privacy policy until the user agrees, then opens
 * the main screen with whatever the launch intent carried.
 */
public class LauncherActivity extends Activity {
    private static final String PREFERENCES = "cupid_launcher";
    private static final String KEY_AGREED = "privacy_agreed";
    /**
     * Counts declines for this activity instance only; it is not saved, so a new launch starts
     * again at zero.
     */
    private int cancelCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracer.beginEvent("launcher");
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Missing key reads as false, so a first install always shows the dialog.
        if (preferences.getBoolean(KEY_AGREED, false)) {
            HookFlutterClipBordUtil.setClipBordReadable(true);
            openMain();
            return;
        }
        PrivacyPolicyDialog dialog = new PrivacyPolicyDialog(this);
        dialog.setOnConfirmListener(new PrivacyPolicyDialog.OnConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                // apply writes in the background; the flag is enough for the next launch to skip
                // the dialog.
                preferences.edit().putBoolean(KEY_AGREED, true).apply();
                HookFlutterClipBordUtil.setClipBordReadable(true);
                openMain();
            }

            @Override
            public void onCancel(Dialog dialog) {
                // Example: the first decline makes the count 1 and the dialog is shown again with
                // setRepeat(1), the second makes it 2, and the third makes it 3, so the else
                // branch closes every activity of the task.
                cancelCount++;
                if (cancelCount < 3) {
                    ((PrivacyPolicyDialog) dialog).setRepeat(cancelCount);
                } else {
                    dialog.dismiss();
                    finishAffinity();
                }
            }
        });
        dialog.show();
    }

    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // Copying the extras passes deep-link or push data from the launch intent on to
        // MainActivity.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        // Ends the event begun in onCreate; finish removes this screen so Back from the main
        // screen does not return here.
        Tracer.endEvent("launcher");
        finish();
    }
}
