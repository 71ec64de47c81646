package com.gardalio.mobile.android.browser;

import android.webkit.WebView;

/**
 * A page finished loading and the sign-on script was loaded into it.
 */
public class PageFinishedEvent extends WebViewEvent {

    public PageFinishedEvent(Object source, WebView view, String url) {
        super(source, view, url);
    }
}
