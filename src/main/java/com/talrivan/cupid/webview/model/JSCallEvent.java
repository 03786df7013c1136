/*
 * Posted by JsBridge.postMessage; data is the page's string unchanged, and it may be null.
 */
package com.talrivan.cupid.webview.model;

/** A message that the page's JavaScript sent to the app. */
public class JSCallEvent {
    public final String data;

    public JSCallEvent(String data) {
        this.data = data;
    }
}
