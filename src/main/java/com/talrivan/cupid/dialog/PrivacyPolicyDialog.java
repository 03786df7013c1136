/*
 * Shows a consent dialog that cannot be dismissed with the back key or by touching outside, and
 * whose text turns the two bracketed agreement titles into pink, tappable links that open web
 * pages. The constructor inflates the layout and wires both buttons, then initData styles the
 * text. Confirm closes the dialog and then tells the listener. Cancel only tells the listener, so
 * the caller decides whether to close or exit. setRepeat swaps the cancel label and the extra
 * notice between two preset states.
 */
package com.talrivan.cupid.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.talrivan.cupid.R;
import com.talrivan.cupid.webview.InKeH5Activity;
import com.talrivan.cupid.webview.model.InKeH5ActivityParams;

public class PrivacyPolicyDialog extends Dialog implements View.OnClickListener {
    protected TextView txt_title;
    protected TextView txt_content;
    protected TextView btn_cancle, btn_confirm, text_repeat;
    protected OnConfirmListener mOnConfirmListener;
    /**
     * privacy1 and privacy2 must appear word for word inside content, because initData finds where
     * each link goes with indexOf.
     */
    private String privacy1 = "《月下交友用户协议》";
    private String privacy2 = "《月下交友隐私政策》";
    private String content = "感谢您使用月下交友，欢迎您点击查看" + privacy1 +
            "和" + privacy2 + "，如您同意，请点击“同意”并接受我们的服务，感谢您的信任！";

    public PrivacyPolicyDialog(Context context) {
        super(context, R.style.CommonDialog);
        setContentView(R.layout.yx_dialog_privacy_tip);
        this.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
        txt_title = findViewById(R.id.tv_title);
        txt_content = findViewById(R.id.txt_content_header);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans, and
        // the titles would not respond.
        txt_content.setMovementMethod(LinkMovementMethod.getInstance());
        btn_confirm = findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);
        btn_cancle = findViewById(R.id.btn_cancle);
        btn_cancle.setOnClickListener(this);
        text_repeat = findViewById(R.id.text_repeat);
        // Runs after txt_content is found, since initData writes the styled text into it and locks
        // the dialog against cancelling.
        initData();
    }

    private void initData() {
        SpannableStringBuilder style = new SpannableStringBuilder(content);
        // With the current strings the first title starts at 17 and is 10 characters long, so
        // firstEnd is 27; after the single joining character, second is 28 and secondEnd is 38.
        int first = content.indexOf(privacy1);
        int firstEnd = first + privacy1.length();
        int second = content.indexOf(privacy2);
        int secondEnd = second + privacy2.length();
        // Two separate span objects are needed because setting the same span object a second time
        // moves it rather than copying it.
        ForegroundColorSpan firstSpan = new ForegroundColorSpan(Color.parseColor("#FD6791"));
        ForegroundColorSpan secondSpan = new ForegroundColorSpan(Color.parseColor("#FD6791"));
        style.setSpan(firstSpan, first, firstEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(secondSpan, second, secondEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan click1 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openWeb("https://support.example/me/aboutus/detail?ver=2.0&appid=YOUR_APP_ID&id=14", "用户协议");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };

        ClickableSpan click2 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openWeb("https://support.example/me/aboutus/detail?ver=2.0&appid=YOUR_APP_ID&id=4", "隐私政策");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        style.setSpan(click1, first, firstEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(click2, second, secondEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txt_content.setText(style);
        // A transparent highlight stops a tapped title from flashing a selection background.
        txt_content.setHighlightColor(Color.parseColor("#00000000"));
        // Together with the key overrides below, this leaves the buttons as the only way to close
        // the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Opens the page in the app's web activity with a native title bar, which shows the given
     * title.
     */
    private void openWeb(String url, String title) {
        InKeH5ActivityParams webActivityParams = new InKeH5ActivityParams();
        webActivityParams.url = url;
        webActivityParams.needShowNativeTitleBar = true;
        webActivityParams.onlyShowBack = false;
        webActivityParams.fitSystemUI = true;
        webActivityParams.title = title;
        InKeH5Activity.openLink(getContext(), webActivityParams);
    }

    /**
     * 1 shows the extra notice with the softer cancel label, and 2 hides the notice and uses the
     * exit label; any other value changes nothing.
     */
    public void setRepeat(int repeat) {
        if (repeat == 1) {
            btn_cancle.setText("再想想");
            text_repeat.setVisibility(View.VISIBLE);
        } else if (repeat == 2) {
            btn_cancle.setText("不同意并退出");
            text_repeat.setVisibility(View.GONE);
        }
    }

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.mOnConfirmListener = onConfirmListener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_confirm) {
            if (null != mOnConfirmListener) {
                // Dismisses before calling onConfirm, so the listener runs with the dialog already
                // closed; with no listener set, confirm still closes it.
                dismiss();
                mOnConfirmListener.onConfirm(this);
            } else {
                dismiss();
            }
        }
        // Cancel never dismisses by itself; with no listener set, tapping it does nothing.
        if (id == R.id.btn_cancle) {
            if (null != mOnConfirmListener) {
                mOnConfirmListener.onCancel(this);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed on both key down and key up, and onBackPressed is empty, so
        // back never reaches the default cancel handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {

    }

    /**
     * Both callbacks receive this dialog, so the listener can dismiss it or act on its owner
     * activity.
     */
    public interface OnConfirmListener {
        void onConfirm(Dialog dialog);
        void onCancel(Dialog dialog);
    }

}
