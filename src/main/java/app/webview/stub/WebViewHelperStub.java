/*
 * Declares an empty public class with no fields or methods.
 */
package app.webview.stub;

public class WebViewHelperStub {
}
