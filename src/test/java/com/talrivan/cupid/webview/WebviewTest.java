/*
 * Exercises the in-app web page through the Flutter webview method channel, and the links in the
 * consent dialog, under Robolectric. The launch helper sends "launch" over the channel and checks
 * that an InKeH5Activity intent was started with FLAG_ACTIVITY_NEW_TASK. It then builds that
 * activity from the captured intent, so tests can inspect its WebView and title bar. Channel calls
 * are answered through the test DartExecutor, and messages the page sends back to Dart are read
 * from its received list. The consent test uses no channel: it clicks the dialog's spans and reads
 * the serialized params of each started intent.
 */
package com.talrivan.cupid.webview;

import com.talrivan.cupid.CupidTestRunner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.talrivan.cupid.R;
import com.talrivan.cupid.dialog.PrivacyPolicyDialog;
import com.talrivan.cupid.flutter.FlutterEngineManager;
import com.talrivan.cupid.webview.model.InKeH5ActivityParams;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(CupidTestRunner.class)
public class WebviewTest {
    /**
     * Every call in these tests goes to this name, so it must equal the name the webview plugin
     * registers.
     */
    private static final String CHANNEL = "plugins.yitaorelian.com/webview";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One shared engine's executor is used for all calls, so received messages pile up; tests read
     * the last message rather than the first.
     */
    private final DartExecutor dart = FlutterEngineManager.getInstance().getFlutterEngine().getDartExecutor();

    /** Launches through the channel and opens the started page. */
    private ActivityController<InKeH5Activity> launch(Boolean titleBar) {
        Map<String, Object> args = new HashMap<>();
        args.put("url", "https://example.com/a");
        args.put("title", "标题");
        // Boxed Boolean, so null can be sent for an unset flag; the first test expects that to
        // hide the title bar.
        args.put("needShowNativeTitleBar", titleBar);
        assertEquals(true, dart.call(CHANNEL, "launch", args).value);
        // getNextStartedActivity removes the intent it returns, so each launch reads exactly the
        // one it started; if nothing was started, the next line fails on null.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(InKeH5Activity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // setup() drives create, start and resume, so the page has already loaded its URL when the
        // test looks.
        return Robolectric.buildActivity(InKeH5Activity.class, intent).setup();
    }

    @Test
    public void launchOpensThePageWithOrWithoutItsTitleBar() {
        InKeH5Activity page = launch(true).get();
        WebView webView = page.findViewById(R.id.web_view);
        assertEquals("https://example.com/a", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(View.VISIBLE, page.findViewById(R.id.title_bar).getVisibility());
        assertEquals("标题", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_close).getVisibility());

        // A second launch with the flag unset must leave the title bar GONE.
        assertEquals(View.GONE, launch(null).get().findViewById(R.id.title_bar).getVisibility());
    }

    @Test
    public void pageMessagesJavascriptAndClose() {
        ActivityController<InKeH5Activity> controller = launch(true);
        WebView webView = controller.get().findViewById(R.id.web_view);
        ((InKeH5Activity.JsBridge) shadowOf(webView).getJavascriptInterface(InKeH5Activity.JS_BRIDGE)).postMessage("hi");
        List<DartExecutor.Message> received = dart.received();
        DartExecutor.Message last = received.get(received.size() - 1);
        assertEquals("javascriptChannelMessage", last.name);
        assertEquals(Collections.singletonMap("message", "hi"), last.value);

        // An empty script is never evaluated, so the last evaluated script stays null; a non-empty
        // one is evaluated and the call answers an empty string.
        dart.call(CHANNEL, "evaluateJavascript", Collections.singletonMap("jscode", ""));
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals("", dart.call(CHANNEL, "evaluateJavascript", Collections.singletonMap("jscode", "go()")).value);
        assertEquals("go()", shadowOf(webView).getLastEvaluatedJavascript());

        // closeWebView finishes the activity; destroy() then takes it through the rest of its
        // lifecycle.
        assertEquals("", dart.call(CHANNEL, "closeWebView", null).value);
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void canLaunchOnlyWebUrls() {
        // Only http and https URLs answer true; a tel: link and an empty string both answer false.
        assertEquals(true, dart.call(CHANNEL, "canLaunch", Collections.singletonMap("url", "http://a")).value);
        assertEquals(true, dart.call(CHANNEL, "canLaunch", Collections.singletonMap("url", "https://a")).value);
        assertEquals(false, dart.call(CHANNEL, "canLaunch", Collections.singletonMap("url", "tel:1")).value);
        assertEquals(false, dart.call(CHANNEL, "canLaunch", Collections.singletonMap("url", "")).value);
    }

    @Test
    public void eachConsentLinkOpensItsPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrivacyPolicyDialog dialog = new PrivacyPolicyDialog(activity);
        dialog.show();
        TextView content = dialog.findViewById(R.id.txt_content_header);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The loop pairs links[i] with titles[i] and ids[i], so it relies on getSpans returning
        // the user agreement link first and the privacy link second.
        assertEquals(2, links.length);
        String[] titles = {"用户协议", "隐私政策"};
        String[] ids = {"id=14", "id=4"};
        for (int i = 0; i < 2; i++) {
            links[i].onClick(content);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            InKeH5ActivityParams params = (InKeH5ActivityParams) intent.getSerializableExtra(InKeH5Activity.EXTRA_PARAMS);
            assertEquals(titles[i], params.title);
            // The URL is the assertion message, so a mismatch prints it; each link must end with
            // its own id, e.g. "id=14" for the first.
            assertTrue(params.url, params.url.endsWith(ids[i]));
            assertEquals(true, params.needShowNativeTitleBar);
        }
    }
}
