/*
 * Posted on the default EventBus; each open InKeH5Activity runs jscode in its WebView and ignores
 * the result.
 */
package com.talrivan.cupid.webview.model;

/** JavaScript for the open page to run. */
public class EvaluateJavascriptEvent {
    public final String jscode;

    public EvaluateJavascriptEvent(String jscode) {
        this.jscode = jscode;
    }
}
