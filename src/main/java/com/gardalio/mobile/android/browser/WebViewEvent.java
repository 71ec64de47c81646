package com.gardalio.mobile.android.browser;

import android.webkit.WebView;

import java.util.EventObject;

/**
 * An event of a web view about a URL: the page events the web view client hands to its listeners.
 */
public class WebViewEvent extends EventObject {

    private final transient WebView webView;
    private final String url;

    public WebViewEvent(Object source, WebView view, String url) {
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
