/*
 * Shows one floating incoming-call view in a system overlay window near the top of the screen. One
 * process-wide instance uses isNotificationViewDismiss to track whether the view is on screen.
 * While the view is shown, showNotificationWindow only refreshes its data; otherwise it adds a new
 * window. dismissNotificationWindow removes it. Overlay windows need the draw-over-other-apps
 * permission; when addView fails, the exception is caught and the flag is reset.
 */
package com.talrivan.cupid.push.floatwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

import com.talrivan.cupid.R;
import com.talrivan.cupid.push.widget.FloatCallView;

public class CallNotificationWindowManager {
    private static final String TAG = "CallNotification";
    private WindowManager windowManager = null;
    private FloatCallView notificationView = null;
    /**
     * True means no view is on screen; it starts true, so the first show adds a window.
     */
    private boolean isNotificationViewDismiss = true;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile CallNotificationWindowManager instance;

    public static CallNotificationWindowManager getInstance(){
        if (instance == null) {
            synchronized (CallNotificationWindowManager.class) {
                if (instance == null) {
                    instance = new CallNotificationWindowManager();
                }
            }
        }

        return instance;
    }

    public void showNotificationWindow(Context context, String title, String content,String icon, String deepLink, int callType, CallListener listener) {

        // A repeated show while the view is up updates that view in place, so windows never stack.
        if (!isNotificationViewDismiss) {
            notificationView.setData(title, content, icon, deepLink,callType,listener);
            return;
        }
        isNotificationViewDismiss = false;
        addNotificationView(context, title, content, icon, deepLink,callType,listener);
    }

    /**
     * 移除通知
     */
    public void dismissNotificationWindow() {
        if (isNotificationViewDismiss) {
            Log.e(TAG, "call window can not be dismiss cause it has not been added");
            return;
        }
        // The flag is cleared before removal, so even if removeViewImmediate throws, the next show
        // adds a new view.
        isNotificationViewDismiss = true;

        try {
            if (windowManager != null && notificationView != null) {
                windowManager.removeViewImmediate(notificationView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addNotificationView(Context context, String title, String content, String icon, String deepLink, int callType, CallListener listener) {

        try {
            if (windowManager == null) {
                // The application context keeps the cached WindowManager from holding on to an
                // activity.
                windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            }
            Point point = new Point();
            windowManager.getDefaultDisplay().getSize(point);
            // The width leaves 16dp on each side, matching x below. For example, a 1080px-wide
            // screen at density 3 gives 1080 - 96 = 984px, and the height of 123dp gives 369px.
            final int outWidth = point.x - dp2px(context, 32);
            final int outHeight = dp2px(context, 123.f);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.packageName = context.getPackageName();
            params.width = outWidth;
            params.height = outHeight;
            // NOT_FOCUSABLE leaves keys and back presses with the app underneath. NOT_TOUCH_MODAL
            // lets touches outside the view pass through to it.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8.0, app overlays must use TYPE_APPLICATION_OVERLAY; older versions
                // use a system window type.
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            }

            params.format = PixelFormat.RGBA_8888;
            // LEFT | TOP makes x and y offsets from the top-left corner of the screen.
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.x = dp2px(context, 16.0f);
            params.y = dp2px(context, 30.0f);
            params.windowAnimations = R.style.notificationWindowAnimation;

            // Each add builds a fresh view and replaces the reference to any earlier one.
            notificationView = new FloatCallView(context);
            notificationView.setData(title, content, icon, deepLink,callType,listener);
            windowManager.addView(notificationView, params);
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing is shown, so the next show adds a window again.
            isNotificationViewDismiss = true;
        }
    }


    private int dp2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel. For example, 123dp at density
        // 2.625 is 322.875 + 0.5 = 323.375, giving 323px.
        return (int) (dipValue * scale + 0.5f);
    }
}
