package com.gardalio.mobile.android.interfaces;

import android.webkit.WebView;

import com.gardalio.mobile.android.browser.ReadyToInjectEvent;

/**
 * Runs scripts in the browser's web view and tells listeners when a page is ready for them.
 */
public interface ScriptInjector {

    void addReadyToInjectListener(ReadyToInjectListener listener);

    void removeReadyToInjectListener(ReadyToInjectListener listener);

    void notifyListeners(ReadyToInjectEvent event);

    /**
     * Loads "javascript:" + js into the web view set with setWebView; does nothing without one.
     */
    void injectScript(String js);

    void setWebView(WebView webView);
}
