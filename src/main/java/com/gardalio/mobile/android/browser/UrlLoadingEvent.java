package com.gardalio.mobile.android.browser;

import android.webkit.WebView;

/**
 * The web view is about to load a URL that a listener may take over.
 */
public class UrlLoadingEvent extends WebViewEvent {

    public UrlLoadingEvent(Object source, WebView view, String url) {
        super(source, view, url);
    }
}
