/*
 * Receives the web view and URL of each page that starts loading.
 */
package com.gardalio.mobile.android.interfaces;

import android.webkit.WebView;

public interface PageStartListener {

    void onPageStarted(WebView view, String url);
}
