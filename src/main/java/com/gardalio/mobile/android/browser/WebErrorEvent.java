/*
 * Holds the error code and description given when the event is made, beside the failing URL that
 * WebViewEvent keeps. The two getters return them unchanged.
 */
package com.gardalio.mobile.android.browser;

import android.webkit.WebView;

/**
 * A page failed to load, or its certificate was refused.
 */
public class WebErrorEvent extends WebViewEvent {

    private final int errorCode;
    private final String errorMessage;

    public WebErrorEvent(Object source, WebView view, int code, String description, String failingUrl) {
        super(source, view, failingUrl);
        this.errorCode = code;
        this.errorMessage = description;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
