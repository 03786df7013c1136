/*
 * Builds an incoming-call floating card. The constructor inflates one layout and caches its child
 * views. setData then fills the title, icon and call-type text and connects every tap to the
 * supplied CallListener. The listener sits in a field that the click handlers read at click time,
 * so each setData call points all four handlers at the newest listener. Tapping the voice button
 * or the video button both report onAnswer; callType only decides which of the two buttons is
 * visible.
 */
package com.talrivan.cupid.push.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.talrivan.cupid.R;
import com.talrivan.cupid.push.floatwindow.CallListener;
import com.talrivan.cupid.utils.BitmapUtil;

public class FloatCallView extends FrameLayout {

    private View mFloatView;
    private CallListener mCallListener;

    private TextView titleTv;
    private TextView contentTv;
    private ImageView iconIv;
    private ImageView voiceImg;
    private ImageView videoImg;
    private ImageView hangupPhoneImg;

    private Context mContext;

    public FloatCallView(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    private void initView() {
        // Inflating with a null parent drops the root's own layout_ attributes. addView then
        // attaches that root as the frame's child with default FrameLayout params.
        mFloatView = LayoutInflater.from(getContext()).inflate(R.layout.yx_window_call_layout, null);

        iconIv = mFloatView.findViewById(R.id.img_user_icon);
        titleTv = mFloatView.findViewById(R.id.tv_title);
        contentTv = mFloatView.findViewById(R.id.tv_content);
        voiceImg = mFloatView.findViewById(R.id.iv_voice_answer_phone);
        videoImg = mFloatView.findViewById(R.id.iv_video_answer_phone);
        hangupPhoneImg = mFloatView.findViewById(R.id.iv_hang_up_phone);

        addView(mFloatView);
    }

    public void setData(String title, String content, String icon, String deepLink, int callType, CallListener listener) {
        mCallListener = listener;

        titleTv.setText(title);
        contentTv.setText(content);
        if (!TextUtils.isEmpty(icon)) {
            // The icon string is turned into a Bitmap by BitmapUtil before Glide loads it. If
            // Glide's load fails, the launcher mipmap is shown instead.
            Bitmap bitmap = BitmapUtil.getLargeIcon(mContext, icon);
            iconIv.setVisibility(View.VISIBLE);
            // The 13 dp corner radius is converted to pixels first. For example, at density 3.0
            // dp2px gives 13 * 3 + 0.5 = 39.5, which truncates to 39 px.
            RequestOptions options =
                    new RequestOptions().error(R.mipmap.yx_ic_launcher)
                            .transform(new CenterCrop(), new RoundedCorners(dp2px(mContext, 13)));
            // Binding to the view ties the request to that view's lifecycle. The options apply to
            // this request only, not to the shared request manager.
            Glide.with(iconIv).load(bitmap).apply(options).into(iconIv);
        } else {
            iconIv.setVisibility(View.GONE);
        }
        // Only callType 1 selects the video layout; 0, negatives and any other value fall to
        // voice. The content text set above is replaced here by the matching invitation text in
        // both branches.
        if (callType == 1) {
            contentTv.setText("邀你进行视频通话");
            voiceImg.setVisibility(View.GONE);
            videoImg.setVisibility(View.VISIBLE);
        } else {
            contentTv.setText("邀你进行语音通话");
            voiceImg.setVisibility(View.VISIBLE);
            videoImg.setVisibility(View.GONE);
        }
        // Each handler checks mCallListener when the tap happens, so a null listener turns taps
        // into no-ops instead of crashing.
        hangupPhoneImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallListener != null) {
                    mCallListener.onHangUp();
                }
            }
        });
        // Taps on the card that the button views do not consume reach this handler and are
        // reported as a content click.
        mFloatView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallListener != null) {
                    mCallListener.onContentClick();
                }
            }
        });
        voiceImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallListener != null) {
                    mCallListener.onAnswer();
                }
            }
        });
        videoImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallListener != null) {
                    mCallListener.onAnswer();
                }
            }
        });
    }

    /**
     * Adds 0.5 before the int cast, so positive values round to the nearest pixel. For example, 13
     * dp at density 2.75 gives 35.75 + 0.5 = 36.25, which becomes 36.
     */
    private int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
