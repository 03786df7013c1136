/*
 * Shows a floating message banner whose avatar comes from a local image file, corrected for its
 * EXIF rotation. Taps and an automatic dismissal are reported through a CallListener. setData
 * fills the views, wires the tap handler and posts a dismissal callback that fires 5000 ms later
 * on the main looper; each setData call posts its own fresh callback. The static helpers turn the
 * file's orientation tag into an angle and produce a rotated copy. If no usable image is found,
 * the banner falls back to the launcher icon.
 */
package com.talrivan.cupid.push.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivan.cupid.MainActivity;
import com.talrivan.cupid.R;
import com.talrivan.cupid.push.floatwindow.CallListener;
import com.quavatro.ingkee.logger.IKLog;

import java.io.IOException;

public class FloatNotificationView extends FrameLayout {

    private View mFloatView;
    private CallListener mCallListener;

    private TextView titleTv;
    private TextView contentTv;
    private ImageView iconIv;

    /**
     * Bound to the main looper, so the dismiss callback runs on the UI thread whichever thread
     * called setData.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private Context mContext;

    public FloatNotificationView(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    private void initView() {
        mFloatView = LayoutInflater.from(getContext()).inflate(R.layout.yx_window_notification_layout, null);

        iconIv = mFloatView.findViewById(R.id.img_user_icon);
        titleTv = mFloatView.findViewById(R.id.tv_title);
        contentTv = mFloatView.findViewById(R.id.tv_content);

        addView(mFloatView);
    }

    public void setData(String title, String content, String icon, String deepLink, CallListener listener) {
        mCallListener = listener;

        titleTv.setText(title);
        contentTv.setText(content);
        if (!TextUtils.isEmpty(icon)) {
            // Here the icon string is used as a file path and decoded synchronously on the calling
            // thread.
            iconIv.setImageBitmap(getLargeIcon(icon));
            iconIv.setVisibility(View.VISIBLE);
        } else {
            iconIv.setVisibility(View.GONE);
        }
        mFloatView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallListener != null) {
                    mCallListener.onContentClick();
                }
            }
        });
        delayDismiss();
    }

    /**
     * The runnable reads mCallListener when it fires, so the dismissal goes to whichever listener
     * the latest setData stored.
     */
    private void delayDismiss() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mCallListener != null) {
                    mCallListener.onDismissFloatPop();
                }
            }
        }, 5000);
    }

    /**
     * Builds an explicit launcher-style MAIN intent for MainActivity that carries the deep link in
     * the "cupidDeepLink" extra. FLAG_ACTIVITY_NEW_TASK lets it be started from this view's
     * context when that context is not an activity.
     */
    private Intent buildMainActivityIntent(String deepLink) {

        Intent intent = new Intent("android.intent.action.MAIN");
        intent.putExtra("cupidDeepLink", deepLink);
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setComponent(new ComponentName(mContext, MainActivity.class));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }

    private Bitmap getLargeIcon(String icon) {
        // decodeFile returns null for an unreadable path. A thrown exception, such as one from
        // rotating a null bitmap, is logged instead. Both cases reach the fallback below, so null
        // comes back only if the launcher mipmap cannot be decoded either.
        Bitmap largeIcon = null;
        try {
            largeIcon = BitmapFactory.decodeFile(icon);
            int rotationDegree = readPictureDegree(icon);
            if (rotationDegree != 0) { // 旋转角度不为0，创建新的旋转过的bitmap
                largeIcon = rotateBitmap(rotationDegree, largeIcon);
            }
        } catch (Exception e) {
            IKLog.i("getNotificationAvatar Failed:%s", e.getMessage() != null ? e.getMessage() : "unknown reason");
        }
        // 如果构建大图标失败，则退回使用默认的大图标
        if (largeIcon == null) {
            largeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.yx_ic_launcher);

        }
        return largeIcon;
    }

    // 根据图片的方向信息，返回需要旋转的角度
    public static int readPictureDegree(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            // 获取图片的旋转方向
            int ori = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure-rotation tags map to an angle. Flipped or transposed values, a
            // missing tag, or an IOException while reading the file all leave the degree at 0.
            switch (ori) {
                case ExifInterface.ORIENTATION_ROTATE_90: // 顺时针旋转90度
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180: // 顺时针旋转180度
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270: // 顺时针旋转270
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    public static Bitmap rotateBitmap(int angle, Bitmap bmp) {
        // createBitmap returns a new bitmap, with width and height swapped for 90 or 270 degrees.
        // For example, 400x300 rotated by 90 becomes 300x400. The filter flag smooths the
        // resampling, and the input bitmap is left as it is.
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }
}
