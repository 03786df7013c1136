/*
 * Removes three named JavaScript interfaces from a WebView, but only on some older API levels; on
 * all other levels it does nothing.
 */
package app.webview.util;

import android.os.Build;
import android.webkit.WebView;

/*
* WebView 帮助类
* 在 android 3.0 - 4.1 上移除 searchBoxJavaBridge_ 等 JavaScript 接口。
* */
public class WebViewHelper {
    public static void removeJsInterfaces(WebView webView){
        // HONEYCOMB is level 11 and JELLY_BEAN_MR1 is 17, so only levels 11 to 16 qualify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                webView.removeJavascriptInterface("searchBoxJavaBridge_");
                webView.removeJavascriptInterface("accessibility");
                webView.removeJavascriptInterface("accessibilityTraversal");
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }
}
