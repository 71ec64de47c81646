package com.gardalio.mobile.android.browser;

import android.webkit.WebView;

/**
 * A finished page is ready for scripts.
 */
public class ReadyToInjectEvent extends WebViewEvent {

    public ReadyToInjectEvent(Object source, WebView view, String url) {
        super(source, view, url);
    }
}
