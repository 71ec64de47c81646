/*
 * Keeps every link tapped on a license page inside the same WebView rather than handing it to
 * another app.
 */
package com.gardalio.mobile.android.fragments;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class LicenseWebViewClient extends WebViewClient {

    LicenseWebViewClient(LicenseWebFragment fragment) {
        this.fragment = fragment;
    }

    final LicenseWebFragment fragment;

    /*
     * (non-Javadoc)
     * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loading the URL here and returning true tells the WebView the load is handled, so the
        // link stays in this view.
        view.loadUrl(url);
        return true;
    }
}
