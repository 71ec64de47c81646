/*
 * Supplies the chrome callbacks for the partner web view. It ignores load progress and serves
 * pop-up window requests, which pages can make because PartnerWebFragment turns on multiple
 * windows in its settings.
 */
package com.gardalio.mobile.android.fragments;

import android.content.Context;
import android.os.Message;
import android.webkit.WebView;

import com.gardalio.ui.view.WSSWebChromeClient;

class BrowserChromeClient extends WSSWebChromeClient {
    final PartnerWebFragment owner;
    private Context context;

    BrowserChromeClient(PartnerWebFragment partnerWebFragment, Context context) {
        this.owner = partnerWebFragment;
        this.context = context;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Do nothing
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // A new WebView, wired to PopupWebViewClient with this client, goes back through the
        // transport in resultMsg. Returning true tells WebView that the window was created.
        WebView popupView = new WebView(context);
        popupView.setWebViewClient(new PopupWebViewClient(this));

        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(popupView);
        resultMsg.sendToTarget();

        return true;
    }
}
