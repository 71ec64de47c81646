package com.gardalio.mobile.android.browser;

import android.webkit.WebView;

import java.util.EventObject;

/**
 * A page finished loading and the sign-on script was loaded into it.
 */
public class PageFinishedEvent extends EventObject {

    private final transient WebView webView;
    private final String url;

    public PageFinishedEvent(Object source, WebView view, String url) {
        super(source);
        this.webView = view;
        this.url = url;
    }

    public WebView getWebView() {
        return webView;
    }

    public String getUrl() {
        return url;
    }
}
