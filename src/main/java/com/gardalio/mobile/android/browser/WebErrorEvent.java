package com.gardalio.mobile.android.browser;

import android.webkit.WebView;

import java.util.EventObject;

/**
 * A page failed to load, or its certificate was refused.
 */
public class WebErrorEvent extends EventObject {

    private final transient WebView webView;
    private final int errorCode;
    private final String errorMessage;
    private final String failingUrl;

    public WebErrorEvent(Object source, WebView view, int code, String description, String failingUrl) {
        super(source);
        this.webView = view;
        this.errorCode = code;
        this.errorMessage = description;
        this.failingUrl = failingUrl;
    }

    public WebView getWebView() {
        return webView;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getFailingUrl() {
        return failingUrl;
    }
}
