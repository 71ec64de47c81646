package com.gardalio.mobile.android.browser;

import android.webkit.WebView;

import java.util.EventObject;

/**
 * A finished page is ready for scripts.
 */
public class ReadyToInjectEvent extends EventObject {

    private final transient WebView webView;
    private final String url;

    public ReadyToInjectEvent(Object source, WebView view, String url) {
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
