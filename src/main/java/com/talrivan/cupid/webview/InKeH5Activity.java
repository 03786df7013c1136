/*
 * Shows a page in a WebView with JavaScript enabled, plus a native title bar and close button set
 * by InKeH5ActivityParams. The page reaches the app by calling JsBridge.postMessage, which posts a
 * JSCallEvent on the default EventBus. The app reaches the page by posting an
 * EvaluateJavascriptEvent or a FinishEvent. The screen registers with EventBus in onCreate and
 * unregisters in onDestroy, so every open instance receives those events while it exists. Back
 * first steps through the WebView's history.
 */
package com.talrivan.cupid.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.webview.util.WebViewHelper;

import com.talrivan.cupid.R;
import com.talrivan.cupid.webview.model.EvaluateJavascriptEvent;
import com.talrivan.cupid.webview.model.FinishEvent;
import com.talrivan.cupid.webview.model.InKeH5ActivityParams;
import com.talrivan.cupid.webview.model.JSCallEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The web page screen: a WebView on the given url, with an optional native title bar. The page
 * talks to the app through the JS_BRIDGE object and EventBus events.
 */
public class InKeH5Activity extends Activity {
    public static final String EXTRA_PARAMS = "h5_params";
    public static final String JS_BRIDGE = "InKeJsBridge";
    private WebView mWebView;

    public static void openLink(Context context, InKeH5ActivityParams params) {
        Intent intent = new Intent(context, InKeH5Activity.class);
        intent.putExtra(EXTRA_PARAMS, params);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An intent without params gets empty params: every flag then reads as false and no page
        // loads.
        InKeH5ActivityParams params = (InKeH5ActivityParams) getIntent().getSerializableExtra(EXTRA_PARAMS);
        if (params == null) {
            params = new InKeH5ActivityParams();
        }
        setContentView(R.layout.yx_activity_h5);
        // Boolean.TRUE.equals treats a null flag as false.
        findViewById(R.id.h5_root).setFitsSystemWindows(Boolean.TRUE.equals(params.fitSystemUI));
        findViewById(R.id.title_bar).setVisibility(Boolean.TRUE.equals(params.needShowNativeTitleBar) ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tv_title)).setText(params.title);
        // The back arrow goes through onBackPressed, so it walks the page history before it closes
        // the screen.
        findViewById(R.id.tv_back).setOnClickListener(v -> onBackPressed());
        View close = findViewById(R.id.tv_close);
        close.setVisibility(Boolean.TRUE.equals(params.onlyShowBack) ? View.GONE : View.VISIBLE);
        // The close button ends the screen at once, whatever the page history holds.
        close.setOnClickListener(v -> finish());

        mWebView = findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Called before the bridge is added, so it does not remove the bridge that this screen
        // adds.
        WebViewHelper.removeJsInterfaces(mWebView);
        // With a plain WebViewClient, links open inside this WebView rather than handing the URL
        // to another app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.addJavascriptInterface(new JsBridge(), JS_BRIDGE);
        // Registered before the page loads, so events the page triggers right away are not missed.
        EventBus.getDefault().register(this);
        if (params.url != null) {
            mWebView.loadUrl(params.url);
        }
    }

    /**
     * MAIN delivery keeps finish on the UI thread even when the event is posted from another
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFinishEvent(FinishEvent event) {
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvaluateJavascriptEvent(EvaluateJavascriptEvent event) {
        // The null callback discards whatever value the script returns.
        mWebView.evaluateJavascript(event.jscode, null);
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before the WebView is destroyed, so no event can reach a destroyed view.
        EventBus.getDefault().unregister(this);
        mWebView.destroy();
        super.onDestroy();
    }

    /** The object the page calls: postMessage hands its message to the app. */
    public static class JsBridge {
        /**
         * WebView calls this on its own background thread, not the UI thread; subscribers run on
         * the thread that their threadMode names.
         */
        @JavascriptInterface
        public void postMessage(String message) {
            EventBus.getDefault().post(new JSCallEvent(message));
        }
    }
}
