/*
 * Serializable, so the whole object travels in the Intent as the single EXTRA_PARAMS extra; a null
 * url leaves the WebView blank.
 */
package com.talrivan.cupid.webview.model;

import java.io.Serializable;

/**
 * What the web page screen shows, passed in its Intent. The flags are boxed because callers
 * assign optional channel arguments; a null flag reads as false.
 */
public class InKeH5ActivityParams implements Serializable {
    public String url;
    public String title;
    public Boolean needAtom;
    public Boolean needShowNativeTitleBar;
    public Boolean onlyShowBack;
    public Boolean fitSystemUI;
}
