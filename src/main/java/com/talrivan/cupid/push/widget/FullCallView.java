/*
 * Full-screen incoming-call layout with a blurred launcher icon as background and hang-up and
 * answer views. Those views forward taps to the two click listeners given to the constructor. The
 * constructor inflates and caches the views first and then stores the listeners. Only setData
 * loads the background and attaches the tap handlers, so taps before the first setData call do
 * nothing.
 */
package com.talrivan.cupid.push.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talrivan.cupid.R;
import com.opensource.svgaplayer.SVGAImageView;

import jp.wasabeef.glide.transformations.BlurTransformation;

public class FullCallView extends FrameLayout {

    private ImageView iconImg;
    private ImageView hangupImage;
    private SVGAImageView answerImage;

    private View.OnClickListener hangupListener;
    private View.OnClickListener answerListener;

    /**
     * The listeners are stored after initView. That order is enough because the handlers read the
     * fields only when a tap happens.
     */
    public FullCallView(Context context, View.OnClickListener hangupListener, View.OnClickListener answerListener) {
        super(context);
        initView();
        this.hangupListener = hangupListener;
        this.answerListener = answerListener;
    }

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.yx_window_full_call_layout, null);
        iconImg = view.findViewById(R.id.iv_bg);
        hangupImage = view.findViewById(R.id.iv_hang_up);
        answerImage = view.findViewById(R.id.iv_answer);
        addView(view);
    }

    public void setData(String title, String content, String icon, String deepLink) {
        try {
            // The background always comes from the launcher mipmap, blurred by BlurTransformation
            // with radius 25 after downsampling by 8. An exception anywhere in this block is only
            // printed, and click handlers not yet attached stay unset.
            Glide.with(getContext()).load(R.mipmap.yx_ic_launcher).apply(RequestOptions.bitmapTransform(new BlurTransformation(25, 8))).into(iconImg);
            hangupImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (hangupListener != null) {
                        hangupListener.onClick(view);
                    }
                }
            });
            answerImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (answerListener != null) {
                        answerListener.onClick(view);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
