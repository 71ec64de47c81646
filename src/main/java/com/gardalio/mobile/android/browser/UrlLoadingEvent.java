package com.gardalio.mobile.android.browser;

import android.webkit.WebView;

import java.util.EventObject;

/**
 * The web view is about to load a URL that a listener may take over.
 */
public class UrlLoadingEvent extends EventObject {

    private final transient WebView webView;
    private final String url;

    public UrlLoadingEvent(Object source, WebView view, String url) {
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
