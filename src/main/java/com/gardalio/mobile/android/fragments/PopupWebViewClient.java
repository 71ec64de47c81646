package com.gardalio.mobile.android.fragments;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Client of the window a partner page opens: the window's address is routed like a link of the
 * partner page, and the window itself shows nothing.
 */
class PopupWebViewClient extends WebViewClient {

    final BrowserChromeClient owner;
    private boolean handled = false;

    PopupWebViewClient(BrowserChromeClient browserChromeClient) {
        owner = browserChromeClient;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        route(view, url);
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        route(view, url);
    }

    private void route(WebView view, String url) {
        if (handled || url == null || url.equals("about:blank"))
            return;
        handled = true;
        view.stopLoading();
        owner.owner.handleUrl(url);
    }
}
