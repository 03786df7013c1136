/*
 * Shows an incoming-call card as a floating system window and removes it again, through one
 * process-wide instance. show either rebinds the card already on screen or builds a new
 * FloatCallView and adds it with createWindow. dismiss removes it, and isDismissed records which
 * of the two states the window is in. From Android O on, the window uses the application-overlay
 * type, which requires the draw-over-other-apps permission.
 */
package app.push.callwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

import com.talrivan.cupid.push.widget.FloatCallView;
import com.talrivan.moondating.R;

public class CallWindowManager {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    public static volatile CallWindowManager instance;
    public WindowManager windowManager = null;
    public FloatCallView callView = null;
    public boolean isDismissed = true;

    public static CallWindowManager getInstance() {
        if (instance == null) {
            synchronized (CallWindowManager.class) {
                if (instance == null) {
                    instance = new CallWindowManager();
                }
            }
        }
        return instance;
    }

    public void show(Context context, String avatar, String name, String callAnswer,
                     String callRefuse, int type, CallActionListener listener) {

        // While a card is showing, a new call only updates the existing view, so no second window
        // is ever stacked.
        if (!isDismissed) {
            callView.bindCall(avatar, name, callAnswer, callRefuse, type, listener);
            return;
        }
        createWindow(context, avatar, name, callAnswer, callRefuse, type,
                listener);
        // Set only once the window was added, so a failed add leaves the next show to try again.
        isDismissed = false;
    }

    public void dismiss() {
        if (isDismissed) {
            Log.e("CallNotification", "call window can not be dismiss cause it has not been added");
            return;
        }
        // The flag is cleared before the null check, so the next show builds a fresh window even
        // when there was nothing to remove.
        isDismissed = true;
        if (windowManager == null || callView == null) return;
        // Removes the view at once and does not wait for the next frame; callView keeps its old
        // reference until createWindow replaces it.
        windowManager.removeViewImmediate(callView);
    }

    public final int dp2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, e.g. 16dp at density 2.75 gives 44.0 + 0.5 = 44.5,
        // truncated to 44.
        return (int) (dp * scale + 0.5f);
    }

    public final void createWindow(Context context, String avatar, String name, String callAnswer,
                                   String callRefuse, int type, CallActionListener listener) {

        if (windowManager == null) {
            // Taken from the application context and cached, so later windows do not depend on the
            // first caller's context.
            windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        }

        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // With the left offset of 16dp this leaves equal 16dp margins; at density 3 on a 1080px
        // display, width is 1080 - 96 = 984px.
        int width = size.x - dp2px(context, 32);
        int height = dp2px(context, 123);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.packageName = context.getPackageName();
        params.width = width;
        params.height = height;
        // Not focusable, so keys and the back button go to the app underneath, and not
        // touch-modal, so touches outside the card pass through.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        params.format = PixelFormat.RGBA_8888;
        // Top-left gravity makes x and y offsets from the screen's upper-left corner.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = dp2px(context, 16);
        params.y = dp2px(context, 30);
        params.windowAnimations = R.style.notificationWindowAnimation;
        callView = new FloatCallView(context);
        callView.bindCall(avatar, name, callAnswer, callRefuse, type, listener);
        windowManager.addView(callView, params);
    }
}
